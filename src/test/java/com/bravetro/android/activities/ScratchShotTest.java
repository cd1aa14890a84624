package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravetro.android.Application;
import com.bravetro.android.VpnDispatcherService;
import com.bravetro.android.fragments.ConnectedFragment;
import com.bravetro.android.fragments.ConnectingFragment;
import com.bravetro.android.fragments.MainFragment;
import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.classes.core.OpenVPNService;
import com.velrolio.sdk.smb.BraveTroClient;
import com.webroot.mobile.wifisecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import localbackend.BackendServer;

/**
 * The main screen as the program opens it after a login on the login screen against the backend
 * stand-in, with the engine stand-ins answering the VPN service's binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScratchShotTest {
    private static final String EMAIL = "ann@example.com";
    private static final String TRIAL_EMAIL = "tia@example.com";
    private static final String PASSWORD = "abcdef123";

    private android.app.Application app;
    private BackendServer backend;
    private final HashMap<String, Service> services = new HashMap<>();

    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File accounts = File.createTempFile("accounts", ".json");
        accounts.deleteOnExit();
        Files.write(accounts.toPath(), ("[{\"email\": \"" + EMAIL + "\", \"password\": \"" + PASSWORD + "\","
                + " \"sku\": \"localbackend.full.yearly.3_\", \"eulaAgreed\": true},"
                + " {\"email\": \"" + TRIAL_EMAIL + "\", \"password\": \"" + PASSWORD + "\","
                + " \"sku\": \"localbackend.trial.monthly.3_\", \"eulaAgreed\": true}]").getBytes(StandardCharsets.UTF_8));
        backend = BackendServer.start(0, accounts);
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        System.setProperty(ConnectedFragment.IP_CHECK_URL_PROPERTY, backend.getBaseUrl() + "/ip");
        // Singletons outlive a test in Robolectric's class loader: start them anew on this server.
        clearSingleton(BraveTroClient.class);
        clearSingleton(ProfileManager.class);

        // What Android does here: the engine services run and answer binds.
        OpenVPNService openVpn = Robolectric.setupService(OpenVPNService.class);
        VpnStateService stateService = Robolectric.setupService(VpnStateService.class);
        Intent openVpnBind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        Intent stateBind = new Intent(app, VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openVpnBind, openVpnBind.getComponent(), openVpn.onBind(openVpnBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(stateBind, stateBind.getComponent(), stateService.onBind(stateBind));
        services.put(OpenVPNService.class.getName(), openVpn);
        services.put(VpnStateService.class.getName(), stateService);
        services.put(CharonVpnService.class.getName(), Robolectric.setupService(CharonVpnService.class));
        services.put(VpnDispatcherService.class.getName(), Robolectric.setupService(VpnDispatcherService.class));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the main thread, hands started services their intents, until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Service service = services.get(started.getComponent().getClassName());
                if (service != null) {
                    service.onStartCommand(started, 0, 1);
                }
                ShadowLooper.idleMainLooper();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    private Intent nextStartedActivity;

    private void runUntilStarted(String activityName) throws InterruptedException {
        runUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith(activityName)) {
                nextStartedActivity = next;
                return true;
            }
            return false;
        });
    }

    /**
     * Starts the program, logs in on the login screen and opens the main screen the login
     * opens; the VPN permission it asks for first is still pending.
     */
    private MainActivity logIn(String email, boolean seenTutorial) throws InterruptedException {
        app.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("hasSeenTutorial", seenTutorial).commit();
        Robolectric.buildActivity(DispatchActivity.class).setup();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        runUntilStarted("MainActivity");
        return Robolectric.buildActivity(MainActivity.class, nextStartedActivity).setup().get();
    }

    /** The user grants the VPN permission the main screen asked for. */
    private static void grantVpnPermission(MainActivity activity) {
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
    }

    private MainActivity openMain() throws InterruptedException {
        MainActivity activity = logIn(EMAIL, true);
        grantVpnPermission(activity);
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/main-shots/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        new File("/tmp/main-shots").mkdirs();
        MainActivity activity = openMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(activity, "main");
        activity.findViewById(R.id.btnConnect).performClick();
        ShadowLooper.idleMainLooper();
        shot(activity, "connecting");
        runUntil(() -> shown(activity) instanceof ConnectedFragment && !text(activity, R.id.connected_public_ip).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(activity, "connected");
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shot(activity, "locations");
        drawer.closeDrawers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drawer.openDrawer(Gravity.RIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ExpandableListView list = activity.findViewById(R.id.right_drawer_list);
        for (int g = 1; g < 4; g++) list.expandGroup(g);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shot(activity, "settings");
    }
}
