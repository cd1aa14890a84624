/*
 * Each method returns one string resource resolved against the given context's configuration, so
 * the link follows that context's locale; nothing is cached, so a locale change shows on the next
 * call.
 */
package com.bravetro.android.utils;

import android.content.Context;

import com.webroot.mobile.wifisecurity.R;

/**
 * The help and legal links, from string resources (so a translation may give its own page).
 */
public class LinkProvider {
    public static String getKbLink(Context context) {
        return context.getString(R.string.link_knowledge_base);
    }

    public static String getSupportLink(Context context) {
        return context.getString(R.string.link_support);
    }

    public static String getTermsLink(Context context) {
        return context.getString(R.string.link_terms);
    }

    public static String getPrivacyLink(Context context) {
        return context.getString(R.string.link_privacy);
    }

    public static String getNeedHelpLink(Context context) {
        return context.getString(R.string.link_need_help);
    }
}
