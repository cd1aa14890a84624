/*
 * Holds two string values read from JSON: status under its own field name, since it has no
 * annotation, and eulaCreated under eula_created; both stay null until they are filled or set.
 */
package com.bravetro.android.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateEulaAgreementResponse implements Serializable {

    private String status;

    @SerializedName("eula_created")
    private String eulaCreated;


    public String getEulaCreated() {
        return eulaCreated;
    }

    public String getStatus() {
        return status;
    }

    public void setEulaCreated(String eulaCreated) {
        this.eulaCreated = eulaCreated;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
