/*
 * Drives the account screens against a BackendServer started for each test and seeded with one
 * account, and checks both what the screens show and which requests reached the server. Each test
 * calls startBackend and then launch, so the client's base URL and the remote config are in place
 * before any screen is built. Progress is awaited with waitUntil, which alternates idling the main
 * looper with short sleeps so the backend's answers get delivered. Started activities are read
 * from the application's shadow queue, and dialogs are found by their fragment tag.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.account.AccountStore;
import com.bravetro.android.utils.ApiHelper;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.velrolio.sdk.smb.BraveTroClient;
import com.webroot.mobile.wifisecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import localbackend.BackendServer;

/**
 * The account screens (log in, forgot password, create account, licence terms, endpoint settings)
 * started as the app starts them, against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Seeded as the account's SKU and passed as the purchased SKU. The session test relies on this
     * SKU covering three devices.
     */
    private static final String SKU = "localbackend.full.yearly.3_";

    /**
     * A fresh folder for each test holds that test's accounts.json.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Statics that outlive one test's application
        for (String name : new String[]{"sessionToken", "jwt", "accessKey", "secretKey"}) {
            setStatic(AppSettings.class, name, null);
        }
        // Nulling these singletons makes the next getInstance call build new ones for this test's
        // application.
        setStatic(AccountStore.class, "instance", null);
        setStatic(BraveTroClient.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Tests that stop the backend themselves set this field to null, so it is not stopped a
        // second time.
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Reflection reaches the private statics; a renamed field makes setUp fail with
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The backend with one account that agreed to the current licence terms. */
    private void startBackend(String email, String password) throws Exception {
        File accounts = folder.newFile("accounts.json");
        // The JSON is built by concatenation without escaping, so the e-mail and password must not
        // contain quotes or backslashes.
        Files.write(accounts.toPath(), ("[{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"sku\":\"" + SKU + "\",\"eulaAgreed\":true}]").getBytes(StandardCharsets.UTF_8));
        backend = BackendServer.start(0, accounts);
        // Set before any screen is built, so the client is pointed at this run's port.
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
    }

    /** The launch as the app does it: DispatchActivity loads the remote config. */
    private void launch() throws Exception {
        Robolectric.buildActivity(DispatchActivity.class).setup();
        // DispatchActivity fetches the config asynchronously, and nothing else here can proceed
        // until it has loaded.
        waitUntil(() -> AppSettings.getConfig() != null);
        // Drains every activity the launch queued, so later waitForStarted calls only see starts
        // caused by the test's own actions.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the launch's own next screen is not under test here
        }
    }

    /** Runs the main thread until the condition holds, letting the backend answer meanwhile. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of a 20 ms sleep cap the wait at about 6 s of sleeping. The condition is
        // checked right after each idle, so callbacks posted by backend replies have already run.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    private static Intent waitForStarted(Class<? extends Activity> screen) throws InterruptedException {
        // A one-element array lets the lambda pass the matched intent out.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each poll takes one intent off the queue and discards intents for other screens, so
            // an unrelated start queued ahead of the wanted one is lost.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The texts of the newest dialog shown with the tag ("showMessage" or "webrootToast"). */
    private static String dialogText(Activity activity, String tag) {
        Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null until the dialog's view has been created, which lets waitForDialog keep
        // polling instead of failing.
        if (dialog == null || dialog.getView() == null) {
            return null;
        }
        View v = dialog.getView();
        StringBuilder text = new StringBuilder();
        // Covers both the error-dialog and the toast layouts. An id missing from the shown layout
        // gives null and is skipped.
        for (int id : new int[]{R.id.titleErrorDialogTextView, R.id.textErrorDialogTextView, R.id.toastMessageTextView}) {
            TextView t = v.findViewById(id);
            if (t != null) {
                text.append(t.getText()).append('\n');
            }
        }
        return text.toString();
    }

    private static void waitForDialog(Activity activity, String tag, String part) throws InterruptedException {
        waitUntil(() -> {
            String text = dialogText(activity, tag);
            // An empty part matches any shown dialog with that tag.
            return text != null && text.contains(part);
        });
    }

    private LoginActivity submitLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return submit(login, email, password);
    }

    /**
     * The fields are filled before the click because the click reads both. The same activity is
     * returned so a test can submit again on the same screen.
     */
    private static LoginActivity submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private boolean received(String method, String path) {
        for (BackendServer.Received r : backend.getReceived()) {
            // Prefix match, so "/api/identity/" matches any request below that path.
            if (r.method.equals(method) && r.path.startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    private String http(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error codes of 400 and above are read from the error stream, which can be null when
        // there is no body. The result is the status code, a space, then the body, e.g. "201
        // {...}".
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void rightPasswordLogsInThroughToTheMainScreen() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();

        LoginActivity login = submitLogin("ann@example.com", "abcdef123");
        // The button is already disabled right after the click, while the request is in flight.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());

        Intent main = waitForStarted(MainActivity.class);
        // The default is true, so this only passes if the extra is present and false.
        assertFalse(main.getBooleanExtra("expired", true));
        assertEquals("ann@example.com", AppSettings.getUsername());
        assertNotNull(AppSettings.getSessionToken());
        assertTrue(received("POST", "/api/identity/"));
        assertTrue(received("POST", "/api/app/installations"));
        assertTrue(received("POST", "/api/app/auth"));
        assertTrue(received("GET", "/api/app/vpnlocations/"));
    }

    @Test
    public void wrongPasswordFailsAndTheFifthLocksTheAccount() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();

        LoginActivity login = submitLogin("ann@example.com", "abcdef999");
        // The login request runs asynchronously, so the failure dialog has to be awaited.
        waitForDialog(login, "showMessage", "Login failed");
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());

        for (int i = 2; i <= 4; i++) {
            submit(login, "ann@example.com", "abcdef99" + i);
            int attempt = i;
            // Waits until the backend has seen exactly i login requests and the button is enabled
            // again, so each attempt finishes before the next one is submitted.
            waitUntil(() -> backend.getReceived().stream().filter(r -> r.path.contains("/login")).count() == attempt
                    && login.findViewById(R.id.loginButton).isEnabled());
        }
        // The fifth wrong password in a row.
        submit(login, "ann@example.com", "abcdef995");
        // The backend locks for 900 s: shown as 15 minutes
        waitForDialog(login, "showMessage", "Account locked");
        assertTrue(dialogText(login, "showMessage").contains("15 minutes"));
        assertNull(AppSettings.getSessionToken());
    }

    @Test
    public void tooManySessionsAndNoNetworkKeepTheUserOnTheLoginScreen() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        // The licence code the backend assigned to the seeded account, needed to authorise the
        // other installations.
        String licence = backend.getAccount("ann@example.com").getLicenseCode();
        // The SKU covers 3 devices: three others hold sessions
        for (int i = 0; i < 3; i++) {
            // Registers and then authorises three other installations directly over HTTP, taking
            // every seat before the app tries to log in.
            assertTrue(http("POST", "/api/app/installations", "{\"installationId\":\"other" + i + "\"}").startsWith("201"));
            assertTrue(http("POST", "/api/app/auth", "{\"installationId\":\"other" + i + "\",\"licenseCode\":\"" + licence + "\"}").startsWith("200"));
        }

        LoginActivity login = submitLogin("ann@example.com", "abcdef123");
        waitForDialog(login, "webrootToast", "Too many open sessions.");
        // The refusal clears the password field.
        assertEquals("", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(AppSettings.getSessionToken());

        // No network: one retry after 10 s, then the error. The screen keeps running meanwhile.
        backend.stop();
        // Under Robolectric, SystemClock follows the looper's controlled clock, so the differences
        // below measure scheduled delays rather than wall time.
        long before = SystemClock.uptimeMillis();
        submit(login, "ann@example.com", "abcdef123");
        waitUntil(() -> login.findViewById(R.id.loginButton).isEnabled());
        // The button is enabled again before 10 s have passed on that clock, while the retry is
        // still pending.
        assertTrue(SystemClock.uptimeMillis() - before < 10000);
        // Advancing the clock by 10 s lets the scheduled retry run; it fails as well and the error
        // toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitForDialog(login, "webrootToast", "Sorry, something went wrong. Please try again later.");
        assertTrue(SystemClock.uptimeMillis() - before >= 10000);
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        // Already stopped, so tearDown must not stop it again.
        backend = null;
    }

    @Test
    public void vpnAuthRefusingTheStoredInstallationGivesTheFormBack() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        // An installation the VPN service doesn't know: auth answers 403 with code 1
        AppSettings.setSmdInstallationId("unknown-installation");

        LoginActivity login = submitLogin("ann@example.com", "abcdef123");
        // Waits for the auth request and for the button to come back; after that the spinner must
        // also be hidden.
        waitUntil(() -> received("POST", "/api/app/auth") && login.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
        assertNull(AppSettings.getSessionToken());
    }

    @Test
    public void locationsFailingAfterTheScreenWasLeftShowNothingThere() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // The user leaves the screen, which saves its state; Android hides a stopped screen's window.
        screen.pause().stop().saveInstanceState(new Bundle());
        screen.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        backend.stop();
        backend = null;

        boolean[] failed = new boolean[1];
        // The backend is gone, so the locations request fails while the screen is stopped. The
        // check is that no toast fragment was added to that screen.
        ApiHelper.loadLocations(screen.get(), false, () -> failed[0] = true, "");
        waitUntil(() -> failed[0]);
        assertNull(screen.get().getFragmentManager().findFragmentByTag("webrootToast"));
    }

    @Test
    public void storedSessionLogsInSilently() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        submitLogin("ann@example.com", "abcdef123");
        waitForStarted(MainActivity.class);
        String session = AppSettings.getSessionToken();
        // Requests up to this point belong to the first login; only the ones after it are
        // examined.
        int before = backend.getReceived().size();

        // The next time the login screen opens, the stored session logs in without the password
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.emailEditText)).getText().toString());
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        waitForStarted(MainActivity.class);

        List<BackendServer.Received> calls = backend.getReceived().subList(before, backend.getReceived().size());
        // The silent login opens with a GET of the auth endpoint carrying the stored session in
        // its Authorization header.
        assertEquals("GET /api/app/auth", calls.get(0).method + " " + calls.get(0).path);
        assertTrue(calls.get(0).authorization.contains(session));
        // No request went to a login path, so the password was never sent again.
        for (BackendServer.Received r : calls) {
            assertFalse(r.path.contains("/login"));
        }
    }

    @Test
    public void registrationWithAPurchaseTokenCreatesTheAccount() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        // The purchase the test made: its token and SKU, handed on as the plan screen does
        Activity plan = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseScreenLauncher.startRegisterActivity(plan, "order-test-42", SKU, false, 12121);
        // The intent the plan screen started carries the order token and SKU into
        // RegisterActivity.
        Intent form = shadowOf(plan).getNextStartedActivity();

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, form).setup().get();
        ((EditText) register.findViewById(R.id.emailField)).setText("bob@example.com");
        ((EditText) register.findViewById(R.id.passwordField)).setText("abcdef456");
        register.findViewById(R.id.registerCheckImageView).performClick();
        register.findViewById(R.id.submitButton).performClick();

        Intent next = waitForStarted(LoginActivity.class);
        assertNotNull(backend.getAccount("bob@example.com"));
        // The most recent request is taken to be the registration request.
        String body = backend.getReceived().get(backend.getReceived().size() - 1).body;
        assertTrue(body, body.contains("\"order_token\":\"order-test-42\"") && body.contains("\"opt_in\":\"1\""));
        // 201: a new account whose e-mail needs verifying
        assertTrue(next.getBooleanExtra("showVerificationRequired", false));
        assertEquals("bob@example.com", next.getStringExtra(LoginActivity.Companion.getEmailExtraKey()));
        // The temporary token handed to the login screen must be one that was sent in the
        // registration body.
        assertTrue(body.contains(next.getStringExtra("ApplicationTemporaryToken")));

        // The same order a second time is refused
        register.findViewById(R.id.submitButton).performClick();
        // Any toast text is accepted here; the point is that a toast appears and no further screen
        // is started.
        waitForDialog(register, "webrootToast", "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The login screen as RegisterActivity starts it after a 201, with its dialog shown. */
    private static LoginActivity verificationDialogAfterSignup() throws InterruptedException {
        // These extras match the shape of what RegisterActivity sends after a 201; the values are
        // fixed for the test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("showVerificationRequired", true)
                .putExtra("ApplicationTemporaryToken", "temp-7")
                .putExtra("email", "bob@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        waitForDialog(login, "showMessage", "Verification required");
        return login;
    }

    @Test
    public void implicitLoginWithoutANetworkUncoversTheScreen() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        LoginActivity login = verificationDialogAfterSignup();
        backend.stop();
        backend = null;

        // Clicks the verification dialog's first button, which starts the login for the new
        // account.
        login.getFragmentManager().findFragmentByTag("showMessage").getView().findViewById(R.id.button1TextView).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loading).getVisibility());
        // The error toast is expected to contain the loopback address the backend had been reached
        // at.
        waitForDialog(login, "webrootToast", "127.0.0.1");
        assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void implicitLoginAfterSignupLogsInAsTheNewAccount() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        // Creates the account directly with the same temporary token the dialog will use, so the
        // login that follows can find it.
        assertTrue(http("POST", "/in-app-purchase/orders", "{\"order_token\":\"order-7\",\"merchant_product_id\":\"" + SKU
                + "\",\"email\":\"bob@example.com\",\"password\":\"abcdef456\",\"application_temporary_token\":\"temp-7\"}")
                .startsWith("201"));

        LoginActivity login = verificationDialogAfterSignup();
        login.getFragmentManager().findFragmentByTag("showMessage").getView().findViewById(R.id.button1TextView).performClick();

        // The new account has not agreed to the licence terms yet
        waitForStarted(EulaActivity.class);
        assertTrue(received("POST", "/api/identity/"));
        // The temporary token reached the server in the body of some request.
        assertTrue(backend.getReceived().stream().anyMatch(r -> r.body != null && r.body.contains("temp-7")));
        assertEquals("bob@example.com", AppSettings.getUsername());
        assertNotNull(AppSettings.getSessionToken());
    }

    @Test
    public void passwordResetIsSentUntilTheLimitLocksItOut() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotButton).performClick();
        Intent forgotIntent = waitForStarted(ForgotPasswordActivity.class);

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, forgotIntent).setup().get();
        ((EditText) forgot.findViewById(R.id.emailEditText)).setText("ann@example.com");
        forgot.findViewById(R.id.sendEmailButton).performClick();
        waitUntil(forgot::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());

        // Back on the login screen: check the inbox
        shadowOf(login).receiveResult(forgotIntent, Activity.RESULT_OK, null);
        // Idling after the delivered result lets the login screen show its check-your-inbox
        // dialog.
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText(login, "showMessage").contains("set a new password"));

        // Two more resets are allowed in the window, the fourth is locked out
        for (int i = 2; i <= 4; i++) {
            // Each round builds a new screen from the same intent, because the previous screen has
            // finished.
            forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, forgotIntent).setup().get();
            ((EditText) forgot.findViewById(R.id.emailEditText)).setText("ann@example.com");
            forgot.findViewById(R.id.sendEmailButton).performClick();
            // The fourth request is refused, so its screen never finishes and must not be waited
            // on.
            if (i < 4) {
                waitUntil(forgot::isFinishing);
            }
        }
        ForgotPasswordActivity last = forgot;
        waitForDialog(last, "showMessage", "Password reset limit exceeded");
        assertTrue(dialogText(last, "showMessage").contains("15 minutes"));
        // The refused screen stays open with its loading overlay hidden.
        assertFalse(last.isFinishing());
        assertEquals(View.GONE, last.findViewById(R.id.forgotPasswordLoadingFrameLayout).getVisibility());
    }

    @Test
    public void licenceTermsAgreedAreRecordedOnTheServer() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        // After updateEula, the account's terms status reads 2; after agreeing, it reads 1.
        backend.updateEula();
        launch();
        String licence = backend.getAccount("ann@example.com").getLicenseCode();
        assertEquals("200 {\"status_code\":2}", http("GET", "/eula/statuses/" + licence, null));

        submitLogin("ann@example.com", "abcdef123");
        Intent terms = waitForStarted(EulaActivity.class);
        // The login flow asks the terms screen to send the agreement to the server.
        assertTrue(terms.getBooleanExtra("shouldSubmitEula", false));

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, terms).setup().get();
        eula.findViewById(R.id.agreeColorButton).performClick();
        waitForStarted(MainActivity.class);
        // The agreement can be posted after MainActivity starts, so it is awaited separately.
        waitUntil(() -> received("POST", "/eula/agreements"));

        assertEquals("200 {\"status_code\":1}", http("GET", "/eula/statuses/" + licence, null));
        assertTrue(AppSettings.isEulaAgreed());
        assertTrue(AccountStore.getInstance(eula).getPrefs().getBoolean("eula_shown", false));
    }

    @Test
    public void customEndpointFromFiveTapsIsSavedAndUsed() throws Exception {
        startBackend("ann@example.com", "abcdef123");
        launch();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View top = login.findViewById(R.id.top_layout);
        // Five down/up pairs on the top area open the endpoint settings; after four, nothing has
        // started yet.
        for (int i = 1; i <= 5; i++) {
            top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            if (i == 4) {
                assertNull(shadowOf(login).getNextStartedActivity());
            }
        }
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(SecretConfigActivity.class.getName(), settings.getComponent().getClassName());

        SecretConfigActivity config = Robolectric.buildActivity(SecretConfigActivity.class, settings).setup().get();
        config.findViewById(R.id.custom).performClick();
        // A login URL on the same backend but with a different path, so a request to that path
        // shows the custom endpoint was used.
        String custom = backend.getBaseUrl() + "/api/identity/custom-client/login";
        ((EditText) config.findViewById(R.id.login_explicit_api)).setText(custom);
        config.findViewById(R.id.apply).performClick();
        // Apply finishes the settings screen right away, and the next submit on the still-open
        // login screen uses the saved endpoint.
        assertTrue(config.isFinishing());

        submit(login, "ann@example.com", "abcdef123");
        waitForStarted(MainActivity.class);
        assertTrue(received("POST", "/api/identity/custom-client/login"));
        assertEquals(AppSettings.ApiConfigType.CUSTOM, AppSettings.getApiConfigType());
    }
}
