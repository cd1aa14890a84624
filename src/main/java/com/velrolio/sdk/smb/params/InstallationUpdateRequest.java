/*
 * Mutable bean that carries four string values for an installation update request: application
 * name, application version, time zone and device token, each read and written through its own
 * getter and setter.
 */
package com.velrolio.sdk.smb.params;

import java.io.Serializable;

public class InstallationUpdateRequest implements Serializable {
    /**
     * Leaves every field null until the setters are called.
     */
    public InstallationUpdateRequest(){

    }


    private String appName;
    private String appVersion;
    private String timeZone;
    private String deviceToken;

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * The parameter order puts timeZone third and deviceToken last, which differs from the getter
     * order; the arguments are all Strings, so passing two of them in swapped order still
     * compiles.
     */
    public InstallationUpdateRequest(String appName, String appVersion, String timeZone, String deviceToken) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.timeZone = timeZone;
        this.deviceToken = deviceToken;
    }
}
