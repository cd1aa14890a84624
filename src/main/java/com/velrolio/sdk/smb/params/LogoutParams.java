/*
 * Request body with just the installation id, fixed at construction.
 */
package com.velrolio.sdk.smb.params;

import java.io.Serializable;

/**
 * Body of logout: {"installationId"}.
 */
public class LogoutParams implements Serializable {
    private String installationId;

    public LogoutParams(String installationId) {
        this.installationId = installationId;
    }
}
