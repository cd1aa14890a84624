/*
 * Request body for the e-mail and password auth; the constructor sets all three fields, and the
 * class offers no getters.
 */
package com.velrolio.sdk.smb.params;

import java.io.Serializable;

/**
 * Body of the e-mail and password auth: {"email", "password", "installationId"}.
 */
public class AuthParams implements Serializable {
    private String email;
    private String password;
    private String installationId;

    public AuthParams(String email, String password, String installationId) {
        this.email = email;
        this.password = password;
        this.installationId = installationId;
    }
}
