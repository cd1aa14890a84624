/*
 * loadFonts fills the public static typefaces once, under the class lock, and the apply methods
 * walk a view tree setting one typeface on every TextView. Callers read the fields directly, so
 * any use before loadFonts passes null to setTypeface.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's typefaces, loaded once from the assets. They stay null until loadFonts runs, which
 * the application does on start.
 */
public class FontManager {
    public static Typeface titilliumRegular;
    public static Typeface titilliumSemibold;
    public static Typeface titilliumBold;
    public static Typeface openSansBold;
    public static Typeface latoHeavy;

    public static synchronized void loadFonts(Context context) {
        // If an earlier asset fails to load, createFromAsset throws before titilliumRegular is
        // set, so the next call retries all five.
        if (titilliumRegular != null) {
            return;
        }
        // The application context is preferred so the assets are not opened through an activity;
        // the given context is the fallback when it has none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        titilliumSemibold = Typeface.createFromAsset(app.getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        titilliumBold = Typeface.createFromAsset(app.getAssets(), "fonts/TitilliumWeb-Bold.ttf");
        openSansBold = Typeface.createFromAsset(app.getAssets(), "fonts/OpenSans-Bold.ttf");
        latoHeavy = Typeface.createFromAsset(app.getAssets(), "fonts/Lato-Heavy.ttf");
        // Set last, since it marks the set as loaded.
        titilliumRegular = Typeface.createFromAsset(app.getAssets(), "fonts/TitilliumWeb-Regular.ttf");
    }

    /**
     * Sets the typeface on every text view (buttons and fields included) below the group.
     */
    public static void applyFont(ViewGroup group, Typeface typeface) {
        // Only the group's children are visited, not the group itself, and an empty group leaves
        // nothing changed.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                applyFont((ViewGroup) child, typeface);
            }
        }
    }

    public static void applyFontToActivity(Activity activity, Typeface typeface) {
        // android.R.id.content is the frame holding the activity's layout, so the window decor and
        // the action bar keep their own fonts.
        applyFont((ViewGroup) activity.findViewById(android.R.id.content), typeface);
    }
}
