/*
 * Gson fills statusCode from the status_code field; when that field is absent it stays 0, which
 * falls under not agreed.
 */
package com.bravetro.android.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Licence-terms status of one licence code: 1 agreed, 2 the agreement was updated, any other
 * code not agreed.
 */
public class EulaStatusResponse implements Serializable {

    @SerializedName("status_code")
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}
