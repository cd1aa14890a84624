/*
 * Builds a logged-in state by hand: a preferences file assigned to Application.preferences,
 * session, JWT and key values in AppSettings, a connected flag for ConnectivityChangeReceiver, and
 * one repeating ExpiredReceiver alarm. Each test then calls LogoutHelper.logout and checks that
 * all of it is undone and which screen opens next. The shared check runs the same teardown
 * assertions for the plain and the expired logout, then returns the started intent for each test's
 * own checks.
 */
package com.bravetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.receivers.ExpiredReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The one logout (ExpiredReceiver, the dispatcher service, the locations list, the plan and main
 * screens call it): the session ends on this device, then login or the expired main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogoutHelperTest {
	private Context context;
	private AlarmManager alarms;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The test assigns the static preferences itself before any AppSettings call, because the
		// app's own Application class is not the one running here.
		Application.preferences = context.getSharedPreferences("com.bravetro", Context.MODE_PRIVATE);
		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		AppSettings.setSessionToken("session", true);
		AppSettings.setJwt("jwt", true);
		AppSettings.setAccessKey("access", true);
		AppSettings.setSecretKey("secret", true);
		Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, true).commit();
		// Only one alarm needs to exist, so that logout's cancelling of it can be seen.
		ExpiredReceiver.scheduleRepeatingAlarm(context, 15);
		assertTrue(Application.isLoggedIn());
		// Confirms the starting state, so the checks after logout prove a change and not just an
		// unset default.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	private Intent assertSessionEndedAndNextScreen(String screen) {
		assertFalse(Application.isLoggedIn());
		assertFalse(VpnConnectionUtils.isLoggedIn(context));
		assertNull(AppSettings.getAccessKey());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		// A missing key would read true here, so logout must write the flag as false, not merely
		// remove it.
		assertFalse(Application.preferences.getBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, true));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.bravetro.android.activities." + screen, next.getComponent().getClassName());
		return next;
	}

	@Test
	public void logoutEndsTheSessionAndOpensLogin() {
		LogoutHelper.logout(context, false, false);
		Intent next = assertSessionEndedAndNextScreen("LoginActivity");
		assertFalse(next.hasExtra("showVerificationRequired"));
	}

	@Test
	public void expiredLogoutKeepsTheAccountTokenForRenewalAndOpensExpiredMain() {
		LogoutHelper.logout(context, true, false);
		Intent next = assertSessionEndedAndNextScreen("MainActivity");
		assertTrue(next.getBooleanExtra("expired", false));
		// Unlike the plain path, the JWT survives, while every other teardown check still passes.
		assertEquals("jwt", AppSettings.getJwt());
	}
}
