/*
 * Stand-in for strongSwan's application hook (the IKEv2 engine cannot be had here): it keeps the
 * application context the engine classes use.
 */
package org.strongswan.android.logic;

import android.content.Context;

public class StrongSwanApplication {
    private static Context context;

    /**
     * strongSwan's Application subclass sets this itself; here callers must.
     */
    public static void initContext(Context context) {
        StrongSwanApplication.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
