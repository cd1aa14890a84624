/*
 * Two screen queries on an activity: the default display's width in pixels, and whether the
 * screen's size class is large or above.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils {
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Activity activity) {
        // The masked size bits run from undefined (0) through small, normal, large and extra-large
        // (1 to 4), so a single >= test is enough.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
