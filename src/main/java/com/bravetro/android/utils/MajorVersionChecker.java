/*
 * Detects a major-version upgrade of the installed app. It compares the leading number of the
 * version name with the number saved in shared preferences on the first check.
 */
package com.bravetro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class MajorVersionChecker {
    public static final String logTag = "j0";
    public static Integer getMajorVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // "2.5.1" splits into "2", "5" and "1" and yields 2; the dot is escaped because split
            // takes a regular expression.
            String[] versionValues = packageInfo.versionName.split("\\.");
            if (versionValues.length > 0) {
                return Integer.parseInt(versionValues[0]);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Null when the package lookup fails, which isMajorVersionUpgraded reports as no upgrade.
        return null;
    }

    public static boolean isMajorVersionUpgraded(Context context, SharedPreferences settings) {
        boolean upgraded = false;
        int storedMajorVersion = settings.getInt("MAJOR_VERSION", -1);
        Integer currentMajorVersion = MajorVersionChecker.getMajorVersion(context);
        if(currentMajorVersion == null) {
            Log.e(logTag, "Major Version Error");
            return false;
        } else {
            Log.i(logTag, "Current major version is "+currentMajorVersion);
        }
        // The first check only stores the current major version and reports no upgrade. The stored
        // value is not rewritten here, so once the current major exceeds it, every later call
        // returns true.
        if(storedMajorVersion == -1) {
            settings.edit().putInt("MAJOR_VERSION", currentMajorVersion).commit();
        } else {
            if(storedMajorVersion < currentMajorVersion) {
                upgraded = true;
            }
        }

        return upgraded;
    }

}
