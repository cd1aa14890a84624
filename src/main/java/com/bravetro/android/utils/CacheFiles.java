/*
 * Maps names to files inside the app's cache directory, and creates that directory on construction
 * if it is absent.
 */
package com.bravetro.android.utils;

import android.content.Context;

import java.io.File;

public class CacheFiles {
    private File cacheDir;

    public CacheFiles(Context context) {
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getCacheFile(String filename) {
        // The file is named after the name's hashCode, so names with equal hashes share one file;
        // a null name throws.
        String newFileName = String.valueOf(filename.hashCode());
        File cacheFile = new File(cacheDir, newFileName);
        return cacheFile;
    }
}
