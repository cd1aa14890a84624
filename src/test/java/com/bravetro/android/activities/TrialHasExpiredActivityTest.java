/*
 * Drives TrialHasExpiredActivity, launched by its intent, against IabHelper's static list of test
 * purchases. setUp clears that list and sets the username before building the screen, because a
 * purchase only counts when its developer payload is the Base64 of the current username. The tests
 * cover the price catalogue and the cancel path, the payload check followed by the delayed move to
 * MainActivity, and the support dialog that opens the support link. Toast text is read from the
 * fragment the screen adds, after idling the main looper so pending UI work has run.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.billing.IabHelper;
import com.webroot.mobile.wifisecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The trial-expired screen, opened by its intent, against the in-app billing helper stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialHasExpiredActivityTest {
    /**
     * Product id under which the purchase tests add their test purchases.
     */
    private static final String MONTHLY = "com.webroot.vpn.android.monthly";

    private TrialHasExpiredActivity screen;

    @Before
    public void setUp() {
        // The test purchases live in static IabHelper state, so they are cleared first to keep one
        // test's purchases out of the next.
        IabHelper.clearTestPurchases();
        // Set before the screen is built; purchase payloads are compared against this name.
        AppSettings.setUsername("ann@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrialHasExpiredActivity.class);
        screen = Robolectric.buildActivity(TrialHasExpiredActivity.class, intent).setup().get();
        // Runs work posted during setup so the views hold their final text before any test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the title argument of the fragment tagged "webrootToast", or null when no toast is
     * showing; idling first lets a pending fragment transaction commit.
     */
    private static CharSequence toastText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment toast = activity.getFragmentManager().findFragmentByTag("webrootToast");
        return toast == null ? null : toast.getArguments().getCharSequence("title");
    }

    /**
     * Base64 with DEFAULT flags adds a trailing newline, so a 15-byte name becomes 20 characters
     * plus a newline, which is the payload form the screen checks.
     */
    private static String payload(String username) {
        return new String(Base64.encode(username.getBytes(), Base64.DEFAULT));
    }

    @Test
    public void showsCatalogueAndEndsUnpaidWithoutAPurchase() {
        // The monthly and yearly prices are expected to be formatted into their renewal strings.
        assertEquals(screen.getString(R.string.s_month_auto_renewal, "$4.99"),
                screen.<TextView>findViewById(R.id.priceMonthTextView).getText().toString());
        assertEquals(screen.getString(R.string.s_year_auto_renewal, "$39.99"),
                screen.<TextView>findViewById(R.id.priceYearTextView).getText().toString());

        // With no test purchase present, the helper reports a user cancel; the toast must show
        // IabHelper.b's text for that code, and no activity may start.
        screen.findViewById(R.id.continuePurchaseColorButton).performClick();
        assertEquals(IabHelper.b(IabHelper.RESULT_USER_CANCELED), toastText(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void purchaseCountsOnlyWithThisUsersPayload() {
        // A purchase whose payload encodes another user's name must be refused with the generic
        // purchase error.
        IabHelper.addTestPurchase(MONTHLY, payload("bob@example.com"));
        screen.findViewById(R.id.monthRelativeLayout).performClick();
        screen.findViewById(R.id.continuePurchaseColorButton).performClick();
        assertEquals(screen.getString(R.string.error_purchasing), toastText(screen));

        IabHelper.clearTestPurchases();
        IabHelper.addTestPurchase(MONTHLY, payload("ann@example.com"));
        screen.findViewById(R.id.continuePurchaseColorButton).performClick();
        // Advances the looper 600 ms so the delayed work after a successful purchase runs before
        // the toast and the started activity are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(screen.getString(R.string.thank_you_monthly), toastText(screen));
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default is true, so a missing extra fails this check just as a true value would.
        assertEquals(false, main.getBooleanExtra("expired", true));
    }

    @Test
    public void supportDialogOpensASupportTicket() {
        // Tapping this text opens an AlertDialog; its positive button must start ACTION_VIEW with
        // the support link.
        screen.findViewById(R.id.didYouTextView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's click handler finish before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ticket = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ticket.getAction());
        assertEquals(screen.getString(R.string.link_support), ticket.getDataString());
    }
}
