// Stand-in for the ad conversion-tracking SDK's conversion reporter
// (com.google.ads.conversiontracking.AdWordsConversionReporter): no ad service here, so each
// conversion is written to the log under the tag "ConversionTracking". A conversion that is not
// repeatable is reported once per installation.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class AdWordsConversionReporter {
    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean repeatable) {
        SharedPreferences reported = context.getSharedPreferences("conversiontracking", Context.MODE_PRIVATE);
        String key = conversionId + "/" + label;
        if (!repeatable && reported.getBoolean(key, false)) {
            return;
        }
        reported.edit().putBoolean(key, true).apply();
        Log.i("ConversionTracking", "conversion " + key + " value " + value);
    }
}
