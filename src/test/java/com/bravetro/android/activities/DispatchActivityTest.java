/*
 * Launches the entry activity the way the manifest starts it and checks where each start leads:
 * the choice screen on first run, login once onboarding was seen, and the main screen for a
 * logged-in user who was connected. It also covers the onboarding pager and the hidden tap target.
 * Each test starts its own backend, sets it as the client's base URL and initialises the client
 * singleton on it. launch idles the main looper after setup, so routing that was posted has run
 * before a test reads the started-activity queue.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.velrolio.sdk.smb.BraveTroClient;
import com.webroot.mobile.wifisecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;


import localbackend.BackendServer;

/** DispatchActivity as the manifest starts it: the launch routes, onboarding and the hidden taps. */
@RunWith(RobolectricTestRunner.class)
public class DispatchActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0, null);
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        BraveTroClient.getInstance().init();
    }

    @After
    public void stopBackend() {
        // AppSettings keeps the session token beyond a single test, so it is cleared here;
        // otherwise the next test's launch would route as a logged-in user.
        AppSettings.setSessionToken(null, false);
        backend.stop();
    }

    private static ActivityController<DispatchActivity> launch() {
        ActivityController<DispatchActivity> controller = Robolectric.buildActivity(DispatchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Pops the next activity this one started and returns its class name, or null if none was
     * started; each call consumes one intent.
     */
    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Sends a real touch, down then up at the view's centre, through the activity's dispatch
     * rather than performClick, so the tap goes through the activity's touch handling. The looper
     * is idled afterwards so that handling runs.
     */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is the window location plus half the size: a view at (100, 40) sized 60 by 20
        // is tapped at (130, 50).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laterStartsGoToLoginOrToTheMainScreen() {
        // Left on the choice screen without choosing: the next start shows the choice again.
        ActivityController<DispatchActivity> first = launch();
        first.pause().stop().destroy();
        DispatchActivity again = launch().get();
        // The second start launches no other activity and shows the choice screen again.
        assertNull(nextStarted(again));
        assertTrue(again.findViewById(R.id.startTrialButton).isShown());

        // Once onboarding was seen, a start opens the login screen.
        again.findViewById(R.id.startTrialButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing start trial marks the first launch as done, which is what sends the next start
        // to login.
        assertFalse(AppSettings.isFirstLaunch());
        assertEquals(LoginActivity.class.getName(), nextStarted(launch().get()));

        // A logged-in user who was connected goes to the main screen, and Back there leaves the
        // app: the dispatch screen is gone.
        AppSettings.setSessionToken("session", true);
        // Both a session token and a stored last connectivity action of connected are set; the
        // main-screen route is only tested with both in place.
        Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, true).commit();
        DispatchActivity dispatch = launch().get();
        assertEquals(MainActivity.class.getName(), nextStarted(dispatch));
        // Dispatch finishes itself after starting the main screen, which is why Back there leaves
        // the app.
        assertTrue(dispatch.isFinishing());
    }

    @Test
    public void startTrialShowsOnboardingWhoseLastPageLeadsToThePlanScreen() {
        DispatchActivity activity = launch().get();
        activity.findViewById(R.id.startTrialButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(pager.isShown());
        // The pager has four pages, so next is pressed until the index reaches 3, the last page.
        assertEquals(4, pager.getAdapter().getCount());
        View next = activity.findViewById(R.id.nextPageButton);
        while (pager.getCurrentItem() < 3) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View login = activity.findViewById(R.id.welcome_login);
        // On the last page the login entry is shown and the skip row is hidden.
        assertTrue(login.isShown());
        assertFalse(activity.findViewById(R.id.skipLinearLayout).isShown());

        login.performClick();
        Intent plans = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChoosePlanActivity.class.getName(), plans.getComponent().getClassName());
        // The extra is read with a default of true, so false proves the screen set it explicitly;
        // an onboarding-complete analytics event with the login button as exit intent is logged
        // too.
        assertFalse(plans.getBooleanExtra("showTrialSku", true));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("onboarding_complete onboarding_exit_intent=login_btn"));

        // Back from onboarding returns to the choice screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.startTrialButton).isShown());
    }

    @Test
    public void fiveTapsOpenThePlanScreenWithTheTrialSku() {
        DispatchActivity activity = launch().get();
        View secret = activity.findViewById(R.id.secretConfigButton);
        // Four taps start nothing. The fifth opens the plan screen with showTrialSku true, read
        // with a default of false, so it was set. A sixth tap starts nothing again.
        for (int i = 0; i < 4; i++) {
            tap(activity, secret);
        }
        assertNull(nextStarted(activity));
        tap(activity, secret);
        Intent plans = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePlanActivity.class.getName(), plans.getComponent().getClassName());
        assertTrue(plans.getBooleanExtra("showTrialSku", false));
        tap(activity, secret);
        assertNull(nextStarted(activity));
    }
}
