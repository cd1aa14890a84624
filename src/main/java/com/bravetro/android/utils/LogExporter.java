/*
 * Checks the log folder, then the app's external files folder (creating it when needed), and
 * passes both paths to ZipUtils.zipFile, whose result it returns.
 */
package com.bravetro.android.utils;

import android.util.Log;

import com.bravetro.android.Application;

import java.io.File;

/**
 * Copies the app's log files to its folder on the external storage, where the user can reach
 * them (USB or a file manager).
 */
public class LogExporter {
    /**
     * Zips Application.logDir into logs.zip there; false when there are no logs or no storage.
     */
    public static boolean exportLogs() {
        if (Application.logDir == null || !new File(Application.logDir).isDirectory()) {
            Log.e("LogExporter", "No log folder");
            return false;
        }
        // The app-specific external folder needs no storage permission; getExternalFilesDir
        // returns null when shared storage is not available.
        File target = Application.appContext.getExternalFilesDir(null);
        if (target == null || (!target.isDirectory() && !target.mkdirs())) {
            Log.e("LogExporter", "External storage unavailable");
            return false;
        }
        return ZipUtils.zipFile(Application.logDir, new File(target, "logs.zip").getPath());
    }
}
