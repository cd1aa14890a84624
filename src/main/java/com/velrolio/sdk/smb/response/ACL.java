/*
 * Per-object access list held as a map from user id or "*" to read and write flags; the map is
 * final and returned live, so it is filled in place rather than replaced.
 */
package com.velrolio.sdk.smb.response;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Access list of an object: {"<user id or *>": {"read": true, "write": false}, ...}, read by
 * AclTypeAdapter.
 */
public class ACL implements Serializable {

    public static class Properties implements Serializable {
        private boolean read;
        private boolean write;
    }

    private final HashMap<String, Properties> propertiesList = new HashMap<>();

    public HashMap<String, Properties> getPropertiesList() {
        return propertiesList;
    }
}
