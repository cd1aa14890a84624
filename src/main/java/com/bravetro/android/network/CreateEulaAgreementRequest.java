/*
 * Holds three values under the JSON keys session_token, eula_accepted and safer_license_id, which
 * the Gson annotations use in place of the Java field names; the constructor sets all three, and
 * each setter replaces one of them later.
 */
package com.bravetro.android.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateEulaAgreementRequest implements Serializable {

    @SerializedName("session_token")
    private String sessionToken;

    /**
     * This is an int rather than a boolean, so the JSON carries a number, and the constructor's
     * accepted argument is stored unchanged.
     */
    @SerializedName("eula_accepted")
    private int eulaAccepted;

    @SerializedName("safer_license_id")
    private String saferLicenseId;

    public CreateEulaAgreementRequest(String sessionToken, int accepted, String saferLicenseId) {
        this.sessionToken = sessionToken;
        this.eulaAccepted = accepted;
        this.saferLicenseId = saferLicenseId;
    }

    public int getEulaAccepted() {
        return eulaAccepted;
    }

    public String getSaferLicenseId() {
        return saferLicenseId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setEulaAccepted(int eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public void setSaferLicenseId(String saferLicenseId) {
        this.saferLicenseId = saferLicenseId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

}
