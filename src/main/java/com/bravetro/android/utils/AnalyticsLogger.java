/*
 * Forwards a named event with its parameter bundle to Firebase Analytics, and silently drops the
 * call when the event name is null or empty.
 */
package com.bravetro.android.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    public static void logEvent(Context ctx, String event, Bundle params) {
        if(event != null && !event.isEmpty()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            firebaseAnalytics.logEvent(event, params);
        }
    }


}
