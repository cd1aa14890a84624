/*
 * Request body holding only the installation id, set once by the constructor, with no getter.
 */
package com.velrolio.sdk.smb.params;

import java.io.Serializable;

/**
 * Body of the enterprise auth (the user comes from the bearer token): {"installationId"}.
 */
public class EnterpriseAuthParams implements Serializable {
    private String installationId;

    public EnterpriseAuthParams(String installationId) {
        this.installationId = installationId;
    }
}
