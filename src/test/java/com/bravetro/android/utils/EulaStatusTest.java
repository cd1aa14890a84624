/*
 * Runs the real login flow against a local BackendServer. setUp seeds one account from a temporary
 * JSON file and registers a second through the server. It then fetches the server's app config
 * over HTTP, stores it in AppSettings and initialises ApiClient, in that order. Each login gets a
 * token, stores it as the JWT and calls ApiHelper.continueAfterLogin, and a helper polls until a
 * screen start appears. The test checks which screen follows, AppSettings' agreed flag, and how
 * many terms-status requests the server received.
 */
package com.bravetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bravetro.android.AppSettings;
import com.bravetro.android.network.ExplicitLoginRequest;
import com.google.gson.Gson;
import com.velrolio.sdk.smb.response.ConfigResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import localbackend.BackendServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * After a login, the licence-terms status from the server picks the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaStatusTest {
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Seed accounts for the server; dan starts with eulaAgreed set to true.
        File accounts = File.createTempFile("accounts", ".json");
        Files.write(accounts.toPath(), ("[{\"email\":\"dan@example.com\",\"password\":\"abcdef123\","
                + "\"sku\":\"localbackend.full.yearly.3_\",\"eulaAgreed\":true}]").getBytes(StandardCharsets.UTF_8));
        // The test reads the server's address back through getBaseUrl and never assumes a fixed
        // port.
        backend = BackendServer.start(0, accounts);
        backend.registerAccount("eve@example.com", "abcdef123", "order-3", "localbackend.full.yearly.3_");
        app = RuntimeEnvironment.getApplication();
        String config = new OkHttpClient().newCall(new Request.Builder().url(backend.getBaseUrl() + "/api/app/config").build())
                .execute().body().string();
        // The response wraps the config in data, and getData().getConfig() unwraps it to the
        // object AppSettings stores.
        AppSettings.setConfig(new Gson().fromJson(config, ConfigResponse.class).getData().getConfig());
        ApiClient.Companion.initialize();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Logs in as email with the shared password, stores the returned access token as the JWT, then
     * waits up to 200 × 25 ms, about five seconds, for continueAfterLogin to start a screen.
     */
    private Intent nextScreenAfterLoginOf(String email) throws InterruptedException {
        String token = ApiClient.Companion.getService().explicitLogin(UrlConfig.getLoginUrl(AppSettings.getApiConfigType()),
                new ExplicitLoginRequest("1.2.0", "Android", Collections.singletonMap("MID1", "id"), false, "host", email, "abcdef123"),
                "en").blockingFirst().body().getAccessToken();
        AppSettings.setJwt(token, true);
        ApiHelper.continueAfterLogin(app, true, null);
        // Each pass runs pending main-thread work before checking, so a start queued on the main
        // looper is seen; the sleep leaves time for work done off the main thread.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no screen started");
    }

    @Test
    public void termsStatusChoosesBetweenMainAndTermsScreen() throws Exception {
        Intent next = nextScreenAfterLoginOf("eve@example.com");
        assertTrue(next.getComponent().getClassName().endsWith(".EulaActivity"));
        // eve must get the terms screen with shouldSubmitEula false; the true default makes a
        // missing extra fail.
        assertFalse(next.getBooleanExtra("shouldSubmitEula", true));
        assertFalse(AppSettings.isEulaAgreed());

        next = nextScreenAfterLoginOf("dan@example.com");
        assertTrue(next.getComponent().getClassName().endsWith(".MainActivity"));
        assertTrue(AppSettings.isEulaAgreed());

        // After updateEula, dan, who had agreed, must see the terms screen again, now with
        // shouldSubmitEula true, and the agreed flag drops back to false.
        backend.updateEula();
        next = nextScreenAfterLoginOf("dan@example.com");
        assertTrue(next.getComponent().getClassName().endsWith(".EulaActivity"));
        assertTrue(next.getBooleanExtra("shouldSubmitEula", false));
        assertFalse(AppSettings.isEulaAgreed());
        // Three logins, three status requests: each login asks the server for its terms status
        // exactly once.
        assertEquals(3, backend.getReceived().stream().filter(r -> r.path.startsWith("/eula/statuses/")).count());
    }
}
