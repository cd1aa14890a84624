/*
 * Holder of a static apply that does nothing; the private constructor keeps it from being
 * instantiated.
 */
package com.velrolio.sdk;

/**
 * Guards against the weak default seeding of SecureRandom, which affects Android 4.1 to 4.3
 * (API 16 to 18) only.
 */
public final class PRNGFixes {

    private PRNGFixes() {}

    public static void apply() {
        // The app's minimum is API 21, whose SecureRandom is seeded properly: no device it runs on
        // needs the fix.
    }
}
