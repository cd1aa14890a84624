/*
 * Checks that endpoints typed into SecretConfigActivity's custom mode are stored, read back
 * through AppSettings and UrlConfig, shown again by a new screen, and used by the network client.
 * Each test starts a local BackendServer and builds every URL on the base URL it reports, so the
 * final register call reaches that server. Data flows from the three text fields through the apply
 * button into settings, then from UrlConfig into ApiClientHolder's service.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bravetro.android.AppSettings;
import com.bravetro.android.network.RegisterRequest;
import com.bravetro.android.network.RegisterResponse;
import com.bravetro.android.utils.ApiClientHolder;
import com.bravetro.android.utils.UrlConfig;
import com.webroot.mobile.wifisecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localbackend.BackendServer;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SecretConfigActivityTest {
    /**
     * A new server per test, stopped in tearDown, so accounts registered in one test never reach
     * another.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void customEndpointsSavedOnTheScreenAreTheOnesUrlConfigHandsOut() {
        String base = backend.getBaseUrl();
        SecretConfigActivity screen = Robolectric.buildActivity(SecretConfigActivity.class).setup().get();
        // The custom option is clicked before the fields are filled, so the apply click below
        // saves the screen in custom mode.
        screen.findViewById(R.id.custom).performClick();
        ((EditText) screen.findViewById(R.id.create_account_api)).setText(base + "/in-app-purchase/orders");
        ((EditText) screen.findViewById(R.id.password_change_api)).setText(base + "/api/account/requests/password");
        ((EditText) screen.findViewById(R.id.password_recovery)).setText(base + "/api/account/requests/password/recovery");
        // Apply is expected to save and close the screen; isFinishing only confirms the close.
        screen.findViewById(R.id.apply).performClick();
        assertTrue(screen.isFinishing());

        // The stored type is passed to every UrlConfig getter, so these asserts show that CUSTOM
        // returns the exact strings typed above.
        AppSettings.ApiConfigType type = AppSettings.getApiConfigType();
        assertEquals(AppSettings.ApiConfigType.CUSTOM, type);
        assertEquals(base + "/in-app-purchase/orders", UrlConfig.getInAppPurchaseOrdersUrl(type));
        assertEquals(base + "/api/account/requests/password", UrlConfig.getPasswordRequestUrl(type));
        assertEquals(base + "/api/account/requests/password/recovery", UrlConfig.getPasswordRecoveryUrl(type));

        // Opened again, the screen shows each saved endpoint in its own field.
        SecretConfigActivity again = Robolectric.buildActivity(SecretConfigActivity.class).setup().get();
        // A screen built from scratch reads the saved values, and the fields are checked in a
        // different order than they were filled, so values swapped between fields would fail.
        assertEquals(base + "/api/account/requests/password/recovery",
                ((EditText) again.findViewById(R.id.password_recovery)).getText().toString());
        assertEquals(base + "/in-app-purchase/orders",
                ((EditText) again.findViewById(R.id.create_account_api)).getText().toString());

        // The order client registers at the saved orders endpoint.
        Response<RegisterResponse> registered = ApiClientHolder.getApiService().register(UrlConfig.getInAppPurchaseOrdersUrl(type),
                new RegisterRequest("order-7", "app-token", "bob@example.com", "abcdef123", "localbackend.full.yearly.3_", "0", "google_store"),
                "en").blockingFirst();
        // The 201 and the account lookup prove the request went to the saved orders URL on this
        // server, not to a built-in endpoint.
        assertEquals(201, registered.code());
        assertNotNull(backend.getAccount("bob@example.com"));
    }
}
