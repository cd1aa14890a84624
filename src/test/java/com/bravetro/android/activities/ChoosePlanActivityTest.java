/*
 * Drives the plan-choice screen the way the program opens it, through ChooseScreenLauncher for a
 * result, against a fresh local backend and the billing client's list of test purchases. setUp
 * starts the backend, points the client's base URL property at it, clears test purchases and the
 * stored username, and stores the remote config the screen reads its SKU ids from. open then
 * builds the screen from the launcher's captured intent and waits until the screen has loaded
 * prices or started another activity. The tests cover the price text per device option, purchases
 * that fail or belong to another account, a paid purchase handing over to registration, an upgrade
 * renewing an expired licence on the backend, and restore.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bravetro.android.AppSettings;
import com.bravetro.android.network.ExplicitLoginRequest;
import com.bravetro.android.utils.ApiClient;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.google.gson.Gson;
import com.velrolio.sdk.smb.BraveTroClient;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.webroot.mobile.wifisecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import localbackend.BackendServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The plan screen as the program opens it (ChooseScreenLauncher, for a result), against the Play
 * billing stand-in and the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoosePlanActivityTest {
    /**
     * Credentials of the account the upgrade test registers on the backend and then logs in with.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "abcdef123";

    private BackendServer backend;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend, and the system property sends the client's calls to it;
        // tearDown stops it again.
        backend = BackendServer.start(0, null);
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        // Clears purchases an earlier test added, because the first purchase test expects the
        // generic error that only shows when no purchase exists.
        BillingClient.clearTestPurchases();
        // The username every purchase test compares against; paidPurchaseGoesOnToRegistration tags
        // its purchase with accountId("") to match it.
        AppSettings.setUsername("");
        // A bare host activity, so the launcher's startActivityForResult call can be read back
        // from its shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The remote config the program loads on start (SKU ids, order API base URI).
        String config = new OkHttpClient().newCall(new Request.Builder()
                .url(backend.getBaseUrl() + "/api/app/config").build()).execute().body().string();
        // Only getData().getConfig() of the parsed response is stored, and it must be in
        // AppSettings before open builds the screen.
        AppSettings.setConfig(new Gson().fromJson(config, ConfigResponse.class).getData().getConfig());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Polls up to 500 rounds, each idling the main looper and then sleeping 20 ms, about 10 s in
     * all, so replies from background HTTP calls get posted and run. The idle and check after the
     * loop still pass a condition met on the last round, and a condition never met fails the test.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Goes through the launcher so the screen gets the extras the program sets; the third launcher
     * argument is always false here. It waits until the yearly price has text, meaning the
     * catalogue answered, or until the screen has already started another activity, as it does for
     * an owned purchase.
     */
    private ChoosePlanActivity open(boolean isUpgrade, boolean skipChoosingPlan) throws InterruptedException {
        ChooseScreenLauncher.startChoosePlanActivity(host, isUpgrade, false, skipChoosingPlan);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // Empties the host's queue, so only what the screen itself starts is left to be checked.
        shadowOf(host).clearNextStartedActivities();
        // Built from the captured intent, so the screen reads the launcher's extras; setup runs it
        // through create, start and resume.
        ChoosePlanActivity screen = Robolectric.buildActivity(ChoosePlanActivity.class, intent).setup().get();
        idleUntil(() -> screen.<TextView>findViewById(R.id.priceYearTextView).getText().length() > 0
                || shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    /**
     * The message is a fragment under the toast tag, and its title argument holds the text; null
     * means no toast is showing.
     */
    private static CharSequence toastText(Activity activity) {
        Fragment toast = activity.getFragmentManager().findFragmentByTag("webrootToast");
        return toast == null ? null : toast.getArguments().getCharSequence("title");
    }

    /**
     * Builds the account id a test purchase is tagged with from a username: Base64 with DEFAULT
     * flags, so two different usernames give different ids.
     */
    private static String accountId(String username) {
        return Base64.encodeToString(username.getBytes(), Base64.DEFAULT);
    }

    /**
     * True once the backend has received any request under the order API path. It is used to wait
     * for the upgrade's order and to prove that failed purchases never sent one.
     */
    private static boolean orderRequested(BackendServer backend) {
        for (BackendServer.Received r : backend.getReceived()) {
            if (r.path.startsWith("/in-app-purchase/orders")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pricesComeFromTheCatalogueForTheChosenPlan() throws Exception {
        // Opened as a new purchase, not an upgrade, with the plan choice shown.
        ChoosePlanActivity screen = open(false, false);
        TextView month = screen.findViewById(R.id.priceMonthTextView);
        TextView year = screen.findViewById(R.id.priceYearTextView);
        // The first price pair is the one shown before any device option is chosen, formatted into
        // the trial strings.
        assertEquals(screen.getString(R.string.s_month_auto_renewal_trial, "$3.99"), month.getText().toString());
        assertEquals(screen.getString(R.string.s_year_auto_renewal_trial, "$39.99"), year.getText().toString());

        // Choosing the deviceCount5Container option changes both prices with no further wait, so
        // every catalogue entry was already loaded by open.
        screen.findViewById(R.id.deviceCount5Container).performClick();
        assertEquals(screen.getString(R.string.s_month_auto_renewal_trial, "$5.99"), month.getText().toString());
        assertEquals(screen.getString(R.string.s_year_auto_renewal_trial, "$59.99"), year.getText().toString());
    }

    @Test
    public void purchaseEndsUnpaidWithoutAPurchaseOrWithOneMadeForAnotherAccount() throws Exception {
        ChoosePlanActivity screen = open(false, false);
        // With no purchase in the billing list, continue ends with the generic error toast.
        screen.findViewById(R.id.continuePurchaseColorButton).performClick();
        idleUntil(() -> toastText(screen) != null);
        assertEquals(screen.getString(R.string.sorry_something_went_wrong_please_try_again_later), toastText(screen));

        // A purchase tagged with another username's id ends with the purchasing error instead.
        BillingClient.addTestPurchase("localbackend.trial.yearly.3_", accountId("bob@example.com"));
        // The first toast fragment is removed now; otherwise toastText would still return its text
        // and the wait below would end at once.
        screen.getFragmentManager().beginTransaction().remove(
                screen.getFragmentManager().findFragmentByTag("webrootToast")).commitNow();
        screen.findViewById(R.id.continuePurchaseColorButton).performClick();
        idleUntil(() -> toastText(screen) != null);
        assertEquals(screen.getString(R.string.error_purchasing), toastText(screen));

        // Neither failure moves on to another screen or sends an order to the backend.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(orderRequested(backend));
    }

    @Test
    public void paidPurchaseGoesOnToRegistration() throws Exception {
        ChoosePlanActivity screen = open(false, false);
        // Tagged with the id of the username setUp stored, so it counts as this user's purchase.
        Purchase purchase = BillingClient.addTestPurchase("localbackend.trial.yearly.3_", accountId(""));
        screen.findViewById(R.id.continuePurchaseColorButton).performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        // Registration receives the purchase token and SKU as extras, the purchase is
        // acknowledged, and a toast says the VPN will be available soon.
        Intent register = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.bravetro.android.activities.RegisterActivity", register.getComponent().getClassName());
        assertEquals(purchase.getPurchaseToken(), register.getStringExtra("token"));
        assertEquals("localbackend.trial.yearly.3_", register.getStringExtra("sku"));
        assertTrue(purchase.isAcknowledged());
        assertEquals(screen.getString(R.string.vpn_will_be_available_soon), toastText(screen));
    }

    @Test
    public void paidUpgradeRenewsTheExpiredLicenceOnTheBackend() throws Exception {
        // An account registered with an order and SKU, then expired on the backend, so the upgrade
        // has a licence to renew.
        backend.registerAccount(EMAIL, PASSWORD, "order-1", "localbackend.full.monthly.3_");
        backend.expireAccount(EMAIL);
        // Logs in through the API client at the backend's login path to get a JWT; storing it
        // together with the username makes the app see a signed-in user.
        ApiClient.Companion.initialize();
        String jwt = ApiClient.Companion.getService().explicitLogin(
                backend.getBaseUrl() + "/api/identity/YOUR_CLIENT_ID/login",
                new ExplicitLoginRequest("1.2.0", "Android", Collections.singletonMap("MID1", "id"), false,
                        "host", EMAIL, PASSWORD), "en").blockingFirst().body().getAccessToken();
        AppSettings.setJwt(jwt, true);
        AppSettings.setUsername(EMAIL);
        // Precondition for the final wait: the account starts out expired.
        assertTrue(backend.getAccount(EMAIL).isExpired());

        // Opened the way the expired main screen opens it: upgrade, skipping the plan choice.
        ChoosePlanActivity screen = open(true, true);
        // Tagged with the signed-in email's id, so the screen accepts it as this user's purchase.
        Purchase purchase = BillingClient.addTestPurchase("localbackend.full.yearly.3_", accountId(EMAIL));
        screen.findViewById(R.id.continuePurchaseColorButton).performClick();
        // The two waits run in order: first the screen posts the order, then the backend must mark
        // the account as no longer expired.
        idleUntil(() -> orderRequested(backend));
        idleUntil(() -> !backend.getAccount(EMAIL).isExpired());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void restoreFindsTheAccountHoldingTheOrder() throws Exception {
        Purchase purchase = BillingClient.addTestPurchase("localbackend.trial.monthly.5_", accountId("ann"));
        // The backend account records this purchase's token as its order id, which is what restore
        // looks up.
        backend.registerAccount(EMAIL, PASSWORD, purchase.getPurchaseToken(), "localbackend.trial.monthly.5_");

        ChoosePlanActivity screen = open(false, false);
        // An owned purchase is taken over at once: it leads to the register screen.
        assertEquals("com.bravetro.android.activities.RegisterActivity",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Restore asks the backend which account holds the order and opens login filled in with
        // that account's email.
        screen.findViewById(R.id.restorePurchasesTextView).performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.bravetro.android.activities.LoginActivity", login.getComponent().getClassName());
        assertEquals(EMAIL, login.getStringExtra("email"));
    }
}
