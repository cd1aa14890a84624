/*
 * Carries the reply to an installation request; getData returns the nested Data holding
 * installationId, and both stay null unless the reply fills them.
 */
package com.velrolio.sdk.smb.response;

import java.io.Serializable;

/**
 * {"data": {"installationId"}}
 */
public class InstallationResponse extends BaseResponse {

    public static class Data implements Serializable {
        private String installationId;

        public String getInstallationId() {
            return installationId;
        }
    }

    private Data data;

    public Data getData() {
        return data;
    }
}
