/*
 * Checks the intents ChooseScreenLauncher starts from a plain Robolectric activity. Each test
 * calls a start method, then takes the recorded intent from the activity's shadow and compares its
 * target class, extras and flags. The shadow hands intents back in call order, so each
 * getNextStartedActivity pairs with the start made just before it. Several asserts test hasExtra
 * as well as the value, because an extra sent as false still counts where a screen branches on
 * presence.
 */
package com.bravetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each start carries the extras its screen reads, read back the way that screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChooseScreenLauncherTest {
	/**
	 * Package prefix of the screen classes; every expected class name is built from it.
	 */
	private static final String SCREENS = "com.bravetro.android.activities.";
	private Activity activity;
	private ShadowActivity shadow;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so it starts other screens
		// as a running activity would.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadow = shadowOf(activity);
	}

	@Test
	public void mainScreenGetsExpiredAndAbsentInAFreshTask() {
		ChooseScreenLauncher.startMainActivity(activity, true, true, false);
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(SCREENS + "MainActivity", intent.getComponent().getClassName());
		// BaseVpnActivity.readExpiredExtra and MainActivity.readExpiredExtra test hasExtra first.
		assertTrue(intent.hasExtra("expired") && intent.getBooleanExtra("expired", false));
		// The true default means only an extra that is both present and stored as false passes.
		assertTrue(intent.hasExtra("absent") && !intent.getBooleanExtra("absent", true));
		// Masking with the two flags checks only these bits, so other flags the launcher may add
		// don't break the test.
		int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(clearTask, intent.getFlags() & clearTask);
	}

	@Test
	public void loginScreenExtrasArePresentOnlyWhenMeant() {
		ChooseScreenLauncher.startLoginActivityWithData(activity, "user@example.com");
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(SCREENS + "LoginActivity", intent.getComponent().getClassName());
		assertEquals("user@example.com", intent.getStringExtra("email"));

		// LoginActivity shows the verification dialog on the bare presence of the extra.
		ChooseScreenLauncher.startLoginActivityDefault(activity, true, false);
		// Passing false as the last argument must leave the extra out entirely, not send it as
		// false.
		assertFalse(shadow.getNextStartedActivity().hasExtra("showVerificationRequired"));
		ChooseScreenLauncher.startLoginActivityDefault(activity, true, true);
		assertTrue(shadow.getNextStartedActivity().hasExtra("showVerificationRequired"));

		ChooseScreenLauncher.startEulaActivity(activity, true, true);
		Intent eula = shadow.getNextStartedActivity();
		assertEquals(SCREENS + "EulaActivity", eula.getComponent().getClassName());
		assertTrue(eula.getBooleanExtra("shouldSubmitEula", false));
	}

	@Test
	public void planAndRegisterScreensAreStartedForAResult() {
		// MainFragment's renew button: BaseVpnActivity lifts the expired state on result 8880.
		ChooseScreenLauncher.startChoosePlanActivity(activity, true, false, true);
		// Started for a result, so the shadow returns the intent together with the request code it
		// was started with.
		ShadowActivity.IntentForResult plan = shadow.getNextStartedActivityForResult();
		assertEquals(8880, plan.requestCode);
		assertEquals(SCREENS + "ChoosePlanActivity", plan.intent.getComponent().getClassName());
		assertTrue(plan.intent.getBooleanExtra("isUpgrade", false));
		// The true default means only an explicit false passes; a missing extra would fail.
		assertFalse(plan.intent.getBooleanExtra("showTrialSku", true));
		assertTrue(plan.intent.hasExtra("skipChoosingPlan"));

		// The onboarding's start: no skipChoosingPlan at all, as ChoosePlanActivity tests presence.
		ChooseScreenLauncher.startChoosePlanActivity(activity, false, false, false);
		// Unlike the first call, this one must not add the extra at all.
		assertFalse(shadow.getNextStartedActivityForResult().intent.hasExtra("skipChoosingPlan"));

		// 12121 is the caller's own request code, and the launcher must pass it through unchanged.
		ChooseScreenLauncher.startRegisterActivity(activity, "purchase-token", "sku.annual", false, 12121);
		ShadowActivity.IntentForResult register = shadow.getNextStartedActivityForResult();
		assertEquals(12121, register.requestCode);
		assertEquals("purchase-token", register.intent.getStringExtra("token"));
		assertEquals("sku.annual", register.intent.getStringExtra("sku"));
		// With false as the fourth argument, clearFields must be left out rather than sent as
		// false.
		assertFalse(register.intent.hasExtra("clearFields"));
	}
}
