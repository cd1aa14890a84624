/*
 * Builds the body that registers one app installation. The caller supplies the ids, the push
 * token, the locale and the SDK version, and the constructor reads the time zone, app label and
 * app version from the device through the given Context. There are no setters or getters, so every
 * value is fixed once the constructor returns.
 */
package com.velrolio.sdk.smb.response;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Request body of createInstallation: {"installationId", "deviceToken", "deviceType",
 * "appIdentifier", "appName", "appVersion", "localeIdentifier", "timeZone", "sdkVersion"}.
 */
public class Installation implements Serializable {

    private String installationId;
    private String deviceToken;
    /**
     * The same for every instance; no constructor argument changes it.
     */
    private String deviceType = "android";
    private String appIdentifier;
    private String appName;
    private String appVersion;
    private String localeIdentifier;
    private String timeZone;
    private String sdkVersion;

    public Installation(Context context, String installationId, String deviceToken, String appIdentifier,
                        String localeIdentifier, String sdkVersion) {
        this.installationId = installationId;
        this.deviceToken = deviceToken;
        this.appIdentifier = appIdentifier;
        this.localeIdentifier = localeIdentifier;
        this.sdkVersion = sdkVersion;
        // The zone's ID, such as "America/New_York", read from the JVM default once; a later
        // change of the default does not reach an existing object.
        this.timeZone = TimeZone.getDefault().getID();
        // loadLabel returns a CharSequence, which String.valueOf turns into plain text.
        this.appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        try {
            // Flag 0 asks for no extra package data; only versionName is kept, and that may itself
            // be null.
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package the system does not know leaves the version null instead of failing the
            // constructor.
            this.appVersion = null;
        }
    }
}
