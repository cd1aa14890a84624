/*
 * Sends the install-referrer broadcast to the app's own package and checks that its "referrer"
 * extra ends up in Application.preferences under the key "referrer".
 */
package com.bravetro.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The install-referrer broadcast, delivered to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    @Test
    public void referrerIsStoredForTheNextStart() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store"));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // preference is read; without this step the lookup would still return null.
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=store", Application.preferences.getString("referrer", null));
    }
}
