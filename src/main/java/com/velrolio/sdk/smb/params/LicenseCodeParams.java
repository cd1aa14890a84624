/*
 * Request body pairing a license code with the installation id; both are set once in the
 * constructor and have no getters.
 */
package com.velrolio.sdk.smb.params;

import java.io.Serializable;

/**
 * Body of the license-code auth: {"licenseCode", "installationId"}.
 */
public class LicenseCodeParams implements Serializable {
    private String licenseCode;
    private String installationId;

    public LicenseCodeParams(String licenseCode, String installationId) {
        this.licenseCode = licenseCode;
        this.installationId = installationId;
    }
}
