// Stand-in for the ad conversion-tracking SDK's automated usage reporter
// (com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter): no ad service here, so
// enabling the reporting is written to the log under the tag "ConversionTracking".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {
    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i("ConversionTracking", "usage reporting enabled for " + conversionId);
    }
}
