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

import androidx.appcompat.widget.SwitchCompat;

import com.bravetro.android.Application;
import com.bravetro.android.VpnDispatcherService;
import com.bravetro.android.dialogs.MessageDialogFragment;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.LinkProvider;
import com.bravetro.android.views.drawer.WebFilteringDrawerItem;
import com.velrolio.sdk.VpnLaunchHelper;
import com.velrolio.sdk.VpnProfile;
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
public class MainScreenTest {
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

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first view of the type below the group, or null. */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(ExpandableListView list, long packedPosition) {
        int flat = list.getFlatListPosition(packedPosition);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, flat);
        settle();
    }

    /** Opens the settings drawer from the toolbar and expands the item's group. */
    private static ExpandableListView openSettings(MainActivity activity, DrawerActivity.NavDrawerItemId item) {
        shadowOf(activity).clickMenuItem(R.id.menu_drawer);
        settle();
        ExpandableListView list = activity.findViewById(R.id.right_drawer_list);
        click(list, ExpandableListView.getPackedPositionForGroup(activity.rightDrawerAdapter.indexOfItem(item)));
        return list;
    }

    private static ExpandableListView openLocations(MainActivity activity) {
        activity.findNavigationButton().performClick();
        settle();
        return activity.findViewById(R.id.left_drawer_list);
    }

    /** The location names of each group of the locations list, in order. */
    private static String groups(ExpandableListView list) {
        com.bravetro.android.adapters.VpnListAdapter adapter = (com.bravetro.android.adapters.VpnListAdapter)
                list.getExpandableListAdapter();
        StringBuilder groups = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.append(g > 0 ? " | " : "");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                groups.append(c > 0 ? ", " : "").append(adapter.getProfile(g, c).getName());
            }
        }
        return groups.toString();
    }

    private static long child(ExpandableListView list, String name) {
        com.bravetro.android.adapters.VpnListAdapter adapter = (com.bravetro.android.adapters.VpnListAdapter)
                list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getProfile(g, c).getName().equals(name)) {
                    return ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static View row(ExpandableListView list, String name) {
        int flat = list.getFlatListPosition(child(list, name));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void closeDrawers(MainActivity activity) {
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        settle();
    }

    private static void chooseProtocol(MainActivity activity, int radioId) {
        ExpandableListView list = openSettings(activity, DrawerActivity.NavDrawerItemId.PROTOCOL);
        find(list, com.bravetro.android.views.drawer.ProtocolDrawerItem.class).findViewById(radioId).performClick();
        closeDrawers(activity);
    }

    @Test
    public void connectOverEachProtocolShowsConnectingThenConnectedWithThePublicIpAndDisconnectReturns() throws Exception {
        MainActivity activity = openMain();
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals("Automatic", text(activity, R.id.selectedLocationTextView));

        for (int radio : new int[]{R.id.right_drawer_protocol_ikev_radio, R.id.right_drawer_protocol_openvpn_radio}) {
            chooseProtocol(activity, radio);

            activity.findViewById(R.id.btnConnect).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(shown(activity) instanceof ConnectingFragment);
            assertEquals("Connecting to", text(activity, R.id.connectToTextView));

            runUntil(() -> shown(activity) instanceof ConnectedFragment
                    && !text(activity, R.id.connected_public_ip).isEmpty());
            assertEquals("Connected to", text(activity, R.id.connectToTextView));
            // The address the IP-check stand-in saw the request come from.
            assertEquals("127.0.0.1", text(activity, R.id.connected_public_ip));
            assertTrue(text(activity, R.id.connected_time).matches("00:00:0\\d"));

            activity.findViewById(R.id.disconnectBtn).performClick();
            runUntil(() -> shown(activity) instanceof MainFragment);
            assertEquals("Connect to", text(activity, R.id.connectToTextView));
        }
    }

    @Test
    public void webFilteringGuardRefusesALocationWithoutFilteringDnsWhileFilteringIsOn() throws Exception {
        MainActivity activity = openMain();
        VpnProfile profile = ProfileManager.getInstance(app).getSelectedProfile();
        profile.mAlternateDns = null;

        // Unset, filtering counts as on for the connect path, and the drawer shows it so.
        ExpandableListView list = openSettings(activity, DrawerActivity.NavDrawerItemId.WEB_FILTERING);
        SwitchCompat filtering = find(list, WebFilteringDrawerItem.class).findViewById(R.id.webFilteringSwitchCompat);
        assertTrue(filtering.isChecked());
        closeDrawers(activity);

        activity.findViewById(R.id.btnConnect).performClick();
        settle();
        assertTrue(shown(activity) instanceof MainFragment);
        MessageDialogFragment dialog = (MessageDialogFragment) activity.getFragmentManager().findFragmentByTag("showMessage");
        assertEquals("Connection error", ((TextView) dialog.getDialog().findViewById(R.id.titleErrorDialogTextView)).getText().toString());
        dialog.getDialog().findViewById(R.id.button1TextView).performClick();

        list = openSettings(activity, DrawerActivity.NavDrawerItemId.WEB_FILTERING);
        find(list, WebFilteringDrawerItem.class).findViewById(R.id.webFilteringSwitchCompat).performClick();
        assertFalse(Application.preferences.getBoolean("WEB_FILTERING", true));
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(
                activity.rightDrawerAdapter.indexOfItem(DrawerActivity.NavDrawerItemId.WEB_FILTERING)));
        settle();
        assertEquals("Off", ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.onOffTextView)).getText().toString());
        closeDrawers(activity);

        activity.findViewById(R.id.btnConnect).performClick();
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
        assertFalse(profile.mUseAlternateDns);
    }

    @Test
    public void trialShowsTheDaysLeft() throws Exception {
        MainActivity activity = logIn(TRIAL_EMAIL, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_inactive_controls).getVisibility());
        // A 7-day trial ordered just now: 6 whole days and some hours are left.
        assertEquals("Your trial ends in 6 days", text(activity, R.id.trialEndsInTextView));
    }

    @Test
    public void expiredAccountOffersRenewalAndAbsentAccountOffersSupport() throws Exception {
        backend.expireAccount(EMAIL);
        MainActivity expired = logIn(EMAIL, true);
        assertEquals("Renew", text(expired, R.id.btnConnect));
        assertEquals(View.GONE, expired.findViewById(R.id.countryFlagImageView).getVisibility());
        expired.findViewById(R.id.btnConnect).performClick();
        assertEquals(ChoosePlanActivity.class.getName(),
                shadowOf(expired).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ChooseScreenLauncher.startMainActivity(app, true, false, true);
        runUntilStarted("MainActivity");
        MainActivity absent = Robolectric.buildActivity(MainActivity.class, nextStartedActivity).setup().get();
        assertEquals("Open a support ticket", text(absent, R.id.btnConnect));
        assertEquals("Your account is in an invalid state. Please contact support.", text(absent, R.id.trialEndsInTextView));
        absent.findViewById(R.id.btnConnect).performClick();
        Intent support = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(LinkProvider.getSupportLink(app), support.getDataString());
    }

    @Test
    public void locationsDrawerGroupsFiltersKeepsFavouritesOnTheServerAndChoosingReconnects() throws Exception {
        MainActivity activity = openMain();
        ExpandableListView list = openLocations(activity);
        assertEquals("Automatic", ((TextView) list.getChildAt(0).findViewById(R.id.vpnItemTitleTextView)).getText().toString());
        assertEquals("United Kingdom - London, United States - East | Germany - Frankfurt, Japan - Tokyo", groups(list));

        EditText filter = activity.findViewById(R.id.left_drawer_filter);
        filter.setText("TOK");
        runUntil(() -> groups(list).equals("Japan - Tokyo"));
        filter.setText("");
        runUntil(() -> groups(list).startsWith("United Kingdom"));
        settle();

        row(list, "Germany - Frankfurt").findViewById(R.id.favoriteImageView).performClick();
        settle();
        row(list, "United Kingdom - London").findViewById(R.id.favoriteImageView).performClick();
        settle();
        assertEquals("Germany - Frankfurt, United Kingdom - London | United States - East | Japan - Tokyo", groups(list));
        runUntil(() -> backend.getAccount(EMAIL).getFavorites().size() == 2);
        // A recommended location taken out of Favourites goes back to Most recommended.
        row(list, "United Kingdom - London").findViewById(R.id.favoriteImageView).performClick();
        settle();
        assertEquals("Germany - Frankfurt | United Kingdom - London, United States - East | Japan - Tokyo", groups(list));
        runUntil(() -> backend.getAccount(EMAIL).getFavorites().equals(java.util.Collections.singleton("loc-de-frankfurt")));

        click(list, child(list, "Japan - Tokyo"));
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
        assertEquals("Japan - Tokyo", text(activity, R.id.selectedLocationTextView));
        assertEquals("jp-tokyo2.vpn.localhost", VpnLaunchHelper.getInstance().getGateway());

        click(openLocations(activity), child(list, "United States - East"));
        runUntil(() -> shown(activity) instanceof ConnectedFragment
                && "United States - East".equals(text(activity, R.id.selectedLocationTextView)));
        assertEquals("us-east2.vpn.localhost", VpnLaunchHelper.getInstance().getGateway());
    }
}
