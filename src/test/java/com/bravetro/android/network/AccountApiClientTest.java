/*
 * Tests the account API service that ApiClient builds, run against a local BackendServer. A
 * password recovery that answers 202 with an empty body must count as success with a null body,
 * while a JSON login answer still parses into LoginResponse. The server's log of received requests
 * then shows that only the recovery call was sent without an Authorization header. ApiClient must
 * be initialized before getService is called.
 */
package com.bravetro.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravetro.android.utils.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import localbackend.BackendServer;
import retrofit2.Response;

/**
 * The account API client as ApiClient builds it (BasicAuth, ConfigConverterFactory before Gson),
 * against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountApiClientTest {
    private BackendServer backend;
    private WebrootApiService service;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, null);
        // Initialization comes first because getService hands out the service that initialize
        // builds.
        ApiClient.Companion.initialize();
        service = ApiClient.Companion.getService();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void emptyRecoveryAnswerIsSuccessWhileJsonAnswersStillParse() {
        // The licence code returned here is compared later with the one carried in the login
        // token.
        String licence = backend.registerAccount("ann@example.com", "abcdef123", "order-1", "localbackend.full.yearly.3_");

        Response<Object> recovery = service.resetPassword(backend.getBaseUrl() + "/api/account/requests/password/recovery",
                new ResetPasswordRequest("ann@example.com"), "en").blockingFirst();
        // isSuccessful holds for any 2xx code, and the null body shows that the empty answer was
        // not turned into a parse error.
        assertEquals(202, recovery.code());
        assertTrue(recovery.isSuccessful());
        assertNull(recovery.body());

        Response<LoginResponse> login = service.explicitLogin(backend.getBaseUrl() + "/api/identity/YOUR_CLIENT_ID/login",
                new ExplicitLoginRequest("1.2.0", "Android", Collections.singletonMap("MID1", "id"), false, "host",
                        "ann@example.com", "abcdef123"), "en").blockingFirst();
        assertEquals(200, login.code());
        // JwtData reads the licence code from the access token, so a match ties this login to the
        // account registered above.
        assertEquals(licence, new JwtData(login.body().getAccessToken()).getLicenseCode());

        // The recovery goes out without credentials; every other account call carries them.
        List<BackendServer.Received> received = backend.getReceived();
        // The list is in arrival order, so the second-to-last entry is the recovery call and the
        // last is the login.
        assertNull(received.get(received.size() - 2).authorization);
        assertNotNull(received.get(received.size() - 1).authorization);
    }
}
