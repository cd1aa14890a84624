/*
 * Reports one conversion to the AdWords conversion reporter using the application context, fixed
 * id and label strings, value "0.00" and false.
 */
package com.velrolio.sdk;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class AdConversionTracker {
    public static void reportConversion(Context context) {
    	AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(), 
    			"YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", false);
    }
}
