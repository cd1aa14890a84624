/*
 * Logs in through the real login screen against a local backend seeded with three accounts: a paid
 * one, a trial one and one flagged not VPN-ready. It then opens the main screen from the intent
 * the login started and drives connects, both drawers, settings and account states. The VPN engine
 * services are built with Robolectric and bound to the intents the app binds with, and runUntil
 * does the system's part by passing each started service intent to the matching service's
 * onStartCommand while advancing the main looper's clock. setUp resets singletons and in-memory
 * tokens, so each test runs on its own backend, and settle draws frames so drawer slides finish.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.ServerInfo;
import com.bravetro.android.ShadowDeviceTunnel;
import com.bravetro.android.VpnDispatcherService;
import com.bravetro.android.adapters.VpnListAdapter;
import com.bravetro.android.dialogs.MessageDialogFragment;
import com.bravetro.android.utils.LinkProvider;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.bravetro.android.views.drawer.AccountInfoItemView;
import com.bravetro.android.views.drawer.HelpDrawerItem;
import com.bravetro.android.views.drawer.ProtocolDrawerItem;
import com.bravetro.android.views.drawer.WebFilteringDrawerItem;
import com.bravetro.android.views.drawer.WifiSecurityDrawerItem;
import com.velrolio.sdk.NullVPNService;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import localbackend.BackendServer;
import tutorial.ui.view.guide.NavigationTutorial;

/**
 * The main screen as the program opens it after a login on the login screen against the backend
 * stand-in, with the engine stand-ins answering the VPN service's binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceTunnel.class)
public class MainScreenTest {
    private static final String EMAIL = "ann@example.com";
    private static final String TRIAL_EMAIL = "tia@example.com";
    private static final String UNREADY_EMAIL = "una@example.com";
    private static final String PASSWORD = "abcdef123";

    private android.app.Application app;
    private BackendServer backend;
    /**
     * Service instances by class name. runUntil hands each started intent to the instance whose
     * class matches its component and leaves intents for any other class unhandled.
     */
    private final HashMap<String, Service> services = new HashMap<>();
    /**
     * The intent runUntilStarted last matched; logIn builds the main screen from it.
     */
    private Intent nextStartedActivity;
    /** The server the last IKEv2 start went to. */
    private String ikev2Gateway;
    /**
     * The controller tests pause, resume or recreate.
     */
    private ActivityController<MainActivity> mainScreen;
    /**
     * The activity settle draws; it is replaced when a test recreates the screen.
     */
    private Activity onScreen;
    /**
     * Canvas sized once from onScreen's decor view and reused by settle; it is reset to null when
     * onScreen changes.
     */
    private Canvas frame;
    /** How far runUntil moves the main looper's clock each round. */
    private Duration step = Duration.ofMillis(100);

    /**
     * Sets a private static field named instance to null by reflection, so the class no longer
     * holds the object an earlier test made; it throws if the class has no such field.
     */
    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Replies to calls an earlier test left in flight land on this main thread: let them pass.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            try {
                ShadowLooper.idleMainLooper();
            } catch (RuntimeException leftover) {
                // not this test's
            }
        }
        // The backend is seeded from this file: three accounts sharing one password, each with a
        // SKU and the EULA agreed. The third sets vpnReady to false, which the retry test depends
        // on. The file is deleted when the JVM exits.
        File accounts = File.createTempFile("accounts", ".json");
        accounts.deleteOnExit();
        Files.write(accounts.toPath(), ("[{\"email\": \"" + EMAIL + "\", \"password\": \"" + PASSWORD + "\","
                + " \"sku\": \"localbackend.full.yearly.3_\", \"eulaAgreed\": true},"
                + " {\"email\": \"" + TRIAL_EMAIL + "\", \"password\": \"" + PASSWORD + "\","
                + " \"sku\": \"localbackend.trial.monthly.3_\", \"eulaAgreed\": true},"
                + " {\"email\": \"" + UNREADY_EMAIL + "\", \"password\": \"" + PASSWORD + "\","
                + " \"sku\": \"localbackend.full.yearly.3_\", \"eulaAgreed\": true, \"vpnReady\": false}]").getBytes(StandardCharsets.UTF_8));
        backend = BackendServer.start(0, accounts);
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        // The connected screen's IP check goes to the backend's /ip path, so the address it shows
        // is the one the backend saw.
        System.setProperty(ConnectedFragment.IP_CHECK_URL_PROPERTY, backend.getBaseUrl() + "/ip");
        // Singletons outlive a test in Robolectric's class loader: start them anew on this server.
        clearSingleton(BraveTroClient.class);
        clearSingleton(ProfileManager.class);
        // The tokens AppSettings keeps in memory too: a test's login must not find the last one's.
        AppSettings.setSessionToken(null, false);
        AppSettings.setJwt(null, false);

        // What Android does here: the engine services run and answer binds.
        OpenVPNService openVpn = Robolectric.setupService(OpenVPNService.class);
        VpnStateService stateService = Robolectric.setupService(VpnStateService.class);
        Intent openVpnBind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        Intent stateBind = new Intent(app, VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openVpnBind, openVpnBind.getComponent(), openVpn.onBind(openVpnBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(stateBind, stateBind.getComponent(), stateService.onBind(stateBind));
        services.put(OpenVPNService.class.getName(), openVpn);
        services.put(VpnStateService.class.getName(), stateService);
        // Charon and the dispatcher are only set up and kept in the map, so that runUntil can
        // deliver their starts.
        services.put(CharonVpnService.class.getName(), Robolectric.setupService(CharonVpnService.class));
        services.put(VpnDispatcherService.class.getName(), Robolectric.setupService(VpnDispatcherService.class));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Runs the main thread, hands started services their intents, until the condition holds (up to
     * about 10 s: IP checks an earlier test left on AsyncTask's serial executor run first).
     */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by step, then drains every started-service
        // intent: it records the gateway extra of an IKEv2 start, runs onStartCommand on the
        // registered service, and idles again so whatever that start posts runs before the next
        // intent. With the default 100 ms step, the full 400 rounds move the clock 40 s while the
        // 25 ms sleeps give background threads 10 s of real time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.hasExtra("gateway")) {
                    ikev2Gateway = started.getStringExtra("gateway");
                }
                Service service = services.get(started.getComponent().getClassName());
                if (service != null) {
                    // Every start is delivered with flags 0 and start id 1.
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


    /**
     * Waits until the application has started an activity whose class name ends with the given
     * name, and keeps that intent. Each poll pops one intent, so other activities started in the
     * meantime are consumed and skipped.
     */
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
        // Written to the preferences file named after MainActivity's class before the screen is
        // built, so the screen reads it on create.
        app.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("hasSeenTutorial", seenTutorial).commit();
        // Dispatch runs first, as on a real start, and then the login screen is built directly.
        Robolectric.buildActivity(DispatchActivity.class).setup();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        runUntilStarted("MainActivity");
        // Built from the intent the login started, so the screen gets the same extras.
        mainScreen = Robolectric.buildActivity(MainActivity.class, nextStartedActivity).setup();
        onScreen = mainScreen.get();
        return mainScreen.get();
    }

    /** The user grants the VPN permission the main screen asked for. */
    private static void grantVpnPermission(MainActivity activity) {
        // Takes the permission intent the screen started for a result. Setting the prepare result
        // to null makes VpnService.prepare report that permission is held, and this is done before
        // RESULT_OK is delivered.
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
    }

    private MainActivity openMain() throws InterruptedException {
        MainActivity activity = logIn(EMAIL, true);
        grantVpnPermission(activity);
        return activity;
    }

    /**
     * The fragment now in the container; tests use it to tell whether the screen shows
     * MainFragment, ConnectingFragment or ConnectedFragment.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main thread for a second, drawing the screen every 16 ms as the display would (a
     * drawer slides only while frames are drawn).
     */
    private void settle() {
        View decor = onScreen.getWindow().getDecorView();
        if (frame == null) {
            frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        }
        // Sixty frames of 16 ms move the clock about 0.96 s, and each frame is drawn into the
        // reused bitmap.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(frame);
        }
    }

    /** The first view of the type below the group, or null. */
    private static <T> T find(View view, Class<T> type) {
        // Depth-first and in order, starting with the view itself, so a matching group is returned
        // before any of its children.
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

    /**
     * Turns the packed position into a flat one and clicks the child view at that index among the
     * visible rows, because getChildAt only counts visible rows; for example, flat position 7 with
     * first visible 3 is child 4. The row must be on screen.
     */
    private void click(ExpandableListView list, long packedPosition) {
        int flat = list.getFlatListPosition(packedPosition);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, flat);
        settle();
    }

    /** Opens the settings drawer from the toolbar and expands the item's group. */
    private ExpandableListView openSettings(MainActivity activity, DrawerActivity.NavDrawerItemId item) {
        // The toolbar's drawer menu item opens the right drawer. The group is clicked only when
        // collapsed, because clicking an expanded group collapses it.
        shadowOf(activity).clickMenuItem(R.id.menu_drawer);
        settle();
        ExpandableListView list = activity.findViewById(R.id.right_drawer_list);
        int group = activity.rightDrawerAdapter.indexOfItem(item);
        if (!list.isGroupExpanded(group)) {
            click(list, ExpandableListView.getPackedPositionForGroup(group));
        }
        return list;
    }

    private ExpandableListView openLocations(MainActivity activity) {
        // The navigation button opens the left drawer, which holds the locations list.
        activity.findNavigationButton().performClick();
        settle();
        return activity.findViewById(R.id.left_drawer_list);
    }

    /** The location names of each group of the locations list, in order. */
    private static String groups(ExpandableListView list) {
        VpnListAdapter adapter = (VpnListAdapter) list.getExpandableListAdapter();
        StringBuilder groups = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Groups are joined by " | " and names within a group by ", ", so two groups of two
            // names read "A, B | C, D".
            groups.append(g > 0 ? " | " : "");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                groups.append(c > 0 ? ", " : "").append(adapter.getProfile(g, c).getName());
            }
        }
        return groups.toString();
    }

    /**
     * Packed position of the first row whose profile name matches, searched group by group; the
     * test fails if no row matches.
     */
    private static long child(ExpandableListView list, String name) {
        VpnListAdapter adapter = (VpnListAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getProfile(g, c).getName().equals(name)) {
                    return ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The on-screen view of that row, found with the same flat-to-visible offset as click.
     */
    private static View row(ExpandableListView list, String name) {
        int flat = list.getFlatListPosition(child(list, name));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private void closeDrawers(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        settle();
    }

    /**
     * Opens the protocol group, clicks the radio with the given id inside the protocol item, then
     * closes both drawers and settles.
     */
    private void chooseProtocol(MainActivity activity, int radioId) {
        ExpandableListView list = openSettings(activity, DrawerActivity.NavDrawerItemId.PROTOCOL);
        find(list, ProtocolDrawerItem.class).findViewById(radioId).performClick();
        closeDrawers(activity);
    }

    @Test
    public void connectOverEachProtocolShowsConnectingThenConnectedWithThePublicIpAndDisconnectReturns() throws Exception {
        MainActivity activity = openMain();
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals("Automatic", text(activity, R.id.selectedLocationTextView));

        // Runs the whole cycle with IKEv2 first and then OpenVPN on the same screen, so the
        // disconnect must leave the screen ready for the next connect.
        for (int radio : new int[]{R.id.right_drawer_protocol_ikev_radio, R.id.right_drawer_protocol_openvpn_radio}) {
            chooseProtocol(activity, radio);

            activity.findViewById(R.id.btnConnect).performClick();
            // One idle is enough to show the connecting fragment; the connected state needs the
            // service start to be delivered, so it is polled with runUntil.
            ShadowLooper.idleMainLooper();
            assertTrue(shown(activity) instanceof ConnectingFragment);
            assertEquals("Connecting to", text(activity, R.id.connectToTextView));

            runUntil(() -> shown(activity) instanceof ConnectedFragment
                    && !text(activity, R.id.connected_public_ip).isEmpty());
            assertEquals("Connected to", text(activity, R.id.connectToTextView));
            // The address the IP-check stand-in saw the request come from.
            assertEquals("127.0.0.1", text(activity, R.id.connected_public_ip));
            // Hours, minutes and seconds, with seconds still below ten right after connecting.
            assertTrue(text(activity, R.id.connected_time).matches("00:00:0\\d"));
            // Connected, the protocol row is dimmed; a row its view is reused for is not.
            ExpandableListView settings = activity.findViewById(R.id.right_drawer_list);
            // Builds the protocol group's view straight from the adapter, then passes that view as
            // convertView for the help group; the reused view must be back at full alpha, so no
            // dim is carried over to another row.
            View protocolRow = activity.rightDrawerAdapter.getGroupView(activity.rightDrawerAdapter.indexOfItem(DrawerActivity.NavDrawerItemId.PROTOCOL), false, null, settings);
            assertEquals(0.5f, protocolRow.getAlpha(), 0);
            assertEquals(1f, activity.rightDrawerAdapter.getGroupView(activity.rightDrawerAdapter.indexOfItem(DrawerActivity.NavDrawerItemId.HELP), false, protocolRow, settings).getAlpha(), 0);

            activity.findViewById(R.id.disconnectBtn).performClick();
            runUntil(() -> shown(activity) instanceof MainFragment);
            assertEquals("Connect to", text(activity, R.id.connectToTextView));
        }
    }

    @Test
    public void permissionAskedByTheConnectButtonConnectsOnceGranted() throws Exception {
        MainActivity activity = logIn(EMAIL, true);
        // The permission the screen asks for first is declined, so connect asks again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // With the permission declined, connect asks for it again instead of connecting.
        activity.findViewById(R.id.btnConnect).performClick();
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The system dialog pauses the screen; its result arrives before the screen resumes.
        mainScreen.pause();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        mainScreen.resume();
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
    }

    @Test
    public void connectWithoutAnyLocationStaysOnTheMainScreen() throws Exception {
        MainActivity activity = openMain();
        // Clearing the profile list after the screen is up leaves connect with no location to use.
        ProfileManager.getInstance(app).resetProfiles(app);
        activity.findViewById(R.id.btnConnect).performClick();
        settle();
        assertTrue(shown(activity) instanceof MainFragment);
        // The refused connect is not kept as the last action: the next main screen opens on MainFragment.
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class).setup().get()) instanceof MainFragment);
    }

    @Test
    public void connectedIntroIsKeptWhenTheScreenIsLeftBeforeItShows() throws Exception {
        MainActivity activity = openMain();
        activity.findViewById(R.id.btnConnect).performClick();
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
        activity.findViewById(R.id.disconnectBtn).performClick();
        runUntil(() -> shown(activity) instanceof MainFragment);
        // The first connected state was left without a settle, and after the disconnect no dialog
        // has shown.
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.btnConnect).performClick();
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
        // This time the screen stays connected through a settle, so the intro dialog shows and the
        // preference recording that it was shown is set.
        settle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.firstScreenTitleTextView));
        assertTrue(Application.preferences.getBoolean("firstConnectionScreenShown", false));
    }

    @Test
    public void sentLogsAreOfferedThroughTheFileProvider() throws Exception {
        MainActivity activity = openMain();
        // A log file exists and external storage reads as mounted before the nav item is handled.
        File logs = new File(Application.logDir);
        logs.mkdirs();
        Files.write(new File(logs, "vpn.log").toPath(), "connected".getBytes(StandardCharsets.UTF_8));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServerInfo sendLogs = new ServerInfo();
        sendLogs.setIndex(101);
        activity.handleNavItem(sendLogs);

        // The started intent carries the email intent in EXTRA_INTENT. That intent's stream is a
        // content URI with read permission granted, so the receiving app can open a file it does
        // not own.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri archive = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", archive.getScheme());
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider serves the archive the logs were zipped into.
        try (Cursor file = app.getContentResolver().query(archive, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("acme_logs.zip", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void webFilteringGuardRefusesALocationWithoutFilteringDnsWhileFilteringIsOn() throws Exception {
        MainActivity activity = openMain();
        VpnProfile profile = ProfileManager.getInstance(app).getSelectedProfile();
        // Clearing the selected profile's alternate DNS makes it a location without a filtering
        // DNS.
        profile.mAlternateDns = null;

        // Unset, filtering counts as on for the connect path, and the drawer shows it so.
        ExpandableListView list = openSettings(activity, DrawerActivity.NavDrawerItemId.WEB_FILTERING);
        SwitchCompat filtering = find(list, WebFilteringDrawerItem.class).findViewById(R.id.webFilteringSwitchCompat);
        assertTrue(filtering.isChecked());
        closeDrawers(activity);

        // With filtering on, connect is refused: the screen stays on MainFragment and shows a
        // message dialog, which is then closed with its button.
        activity.findViewById(R.id.btnConnect).performClick();
        settle();
        assertTrue(shown(activity) instanceof MainFragment);
        MessageDialogFragment dialog = (MessageDialogFragment) activity.getFragmentManager().findFragmentByTag("showMessage");
        assertEquals("Connection error", ((TextView) dialog.getDialog().findViewById(R.id.titleErrorDialogTextView)).getText().toString());
        dialog.getDialog().findViewById(R.id.button1TextView).performClick();

        list = openSettings(activity, DrawerActivity.NavDrawerItemId.WEB_FILTERING);
        // Turning filtering off is stored at once as WEB_FILTERING false, and after a settle the
        // group row reads Off.
        find(list, WebFilteringDrawerItem.class).findViewById(R.id.webFilteringSwitchCompat).performClick();
        assertFalse(Application.preferences.getBoolean("WEB_FILTERING", true));
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(
                activity.rightDrawerAdapter.indexOfItem(DrawerActivity.NavDrawerItemId.WEB_FILTERING)));
        settle();
        assertEquals("Off", ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.onOffTextView)).getText().toString());
        closeDrawers(activity);

        activity.findViewById(R.id.btnConnect).performClick();
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
        // Connecting now succeeds, and the profile is left without alternate DNS in use.
        assertFalse(profile.mUseAlternateDns);
    }

    @Test
    public void trialShowsTheDaysLeft() throws Exception {
        MainActivity activity = logIn(TRIAL_EMAIL, true);
        // A trial account sees the inactive-controls block.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_inactive_controls).getVisibility());
        // A 7-day trial ordered just now: 6 whole days and some hours are left.
        assertEquals("Your trial ends in 6 days", text(activity, R.id.trialEndsInTextView));
    }

    @Test
    public void expiredAccountOffersRenewal() throws Exception {
        // Expired on the backend before login, so the data the login fetches already marks the
        // account as expired.
        backend.expireAccount(EMAIL);
        MainActivity expired = logIn(EMAIL, true);
        // The connect button turns into Renew and the flag is hidden; Renew opens the plan screen
        // for a result.
        assertEquals("Renew", text(expired, R.id.btnConnect));
        assertEquals(View.GONE, expired.findViewById(R.id.countryFlagImageView).getVisibility());
        expired.findViewById(R.id.btnConnect).performClick();
        assertEquals(ChoosePlanActivity.class.getName(),
                shadowOf(expired).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void accountTheVpnServiceDoesNotHoldYetEndsAfterThreeAttemptsOnTheSupportState() throws Exception {
        // The VPN service answers code 12 to each attempt; the retries come 20 s apart.
        step = Duration.ofSeconds(1);
        // With 1 s steps, 400 rounds move the clock 400 s, enough for retries 20 s apart. Exactly
        // three POSTs to the auth path are counted before the support state replaces the connect
        // action.
        MainActivity absent = logIn(UNREADY_EMAIL, true);
        assertEquals(3, backend.getReceived().stream().filter(r -> r.method.equals("POST") && r.path.equals("/api/app/auth")).count());
        assertEquals("Open a support ticket", text(absent, R.id.btnConnect));
        assertEquals("Your account is in an invalid state. Please contact support.", text(absent, R.id.trialEndsInTextView));
        // The button then opens the support link through a VIEW intent.
        absent.findViewById(R.id.btnConnect).performClick();
        Intent support = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(LinkProvider.getSupportLink(app), support.getDataString());
    }

    @Test
    public void locationsDrawerGroupsFiltersKeepsFavouritesOnTheServerAndChoosingReconnects() throws Exception {
        MainActivity activity = openMain();
        ExpandableListView list = openLocations(activity);
        // The first visible row is Automatic, above the grouped locations.
        assertEquals("Automatic", ((TextView) list.getChildAt(0).findViewById(R.id.vpnItemTitleTextView)).getText().toString());
        // Two groups before any favourite is set.
        assertEquals("United Kingdom - London, United States - East | Germany - Frankfurt, Japan - Tokyo", groups(list));

        EditText filter = activity.findViewById(R.id.left_drawer_filter);
        // Matching ignores case, since TOK finds Tokyo; the result is waited for with runUntil,
        // and clearing the filter brings back the full groups.
        filter.setText("TOK");
        runUntil(() -> groups(list).equals("Japan - Tokyo"));
        filter.setText("");
        runUntil(() -> groups(list).startsWith("United Kingdom"));
        settle();

        // After two favourites, a favourites group comes first in list order, ahead of the others;
        // the backend is then waited on until it holds both.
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
        // In the end the backend's favourites are only the remaining location's id.
        runUntil(() -> backend.getAccount(EMAIL).getFavorites().equals(Collections.singleton("loc-de-frankfurt")));

        // Choosing a location connects to it, and the gateway extra that runUntil recorded from
        // the IKEv2 start is that location's host.
        click(list, child(list, "Japan - Tokyo"));
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
        assertEquals("Japan - Tokyo", text(activity, R.id.selectedLocationTextView));
        assertEquals("jp-tokyo2.vpn.localhost", ikev2Gateway);

        // Choosing another location while connected reconnects, so the wait also checks that the
        // shown name has changed.
        click(openLocations(activity), child(list, "United States - East"));
        runUntil(() -> shown(activity) instanceof ConnectedFragment
                && "United States - East".equals(text(activity, R.id.selectedLocationTextView)));
        assertEquals("us-east2.vpn.localhost", ikev2Gateway);
    }

    /**
     * Makes the device look joined to an open Wi-Fi network: a configuration marked current with
     * no security set, a WifiInfo, and an active, connected Wi-Fi network info.
     */
    private void joinOpenWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Cafe\"";
        config.status = WifiConfiguration.Status.CURRENT;
        wifi.addNetwork(config);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiSecuritySwitchesAreStoredAndReadBackByTheAutoConnectAndTheInternetLock() throws Exception {
        MainActivity activity = openMain();
        ExpandableListView list = openSettings(activity, DrawerActivity.NavDrawerItemId.WIFI_SECURITY);
        WifiSecurityDrawerItem item = find(list, WifiSecurityDrawerItem.class);
        SwitchCompat autoConnect = item.findViewById(R.id.wifi_security_switch);
        SwitchCompat lock = item.findViewById(R.id.lock_security_switch);
        // Unset, both count as on where they are used, and the drawer shows them so.
        assertTrue(autoConnect.isChecked());
        assertTrue(lock.isChecked());

        // Turning the lock off is stored as VPN_LOCK_ON_WIFI false. Services stopped earlier are
        // drained first, so the next stop read is the one startNullVpn makes.
        lock.performClick();
        assertFalse(Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", true));
        while (shadowOf(app).getNextStoppedService() != null) { }
        // With the lock off, starting the internet lock stops it instead.
        VpnConnectionUtils.startNullVpn(app, null, false);
        assertEquals(NullVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // On open Wi-Fi with auto-connect off, the lock becomes unchecked and disabled. The
        // started queue is drained first, so the insecure-network check is shown to start nothing.
        joinOpenWifi();
        autoConnect.performClick();
        assertFalse(Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true));
        assertFalse(lock.isChecked() || lock.isEnabled());
        while (shadowOf(app).getNextStartedService() != null) { }
        VpnConnectionUtils.connectVpnIfInsecure(app, true, "wifi-security");
        assertNull(shadowOf(app).getNextStartedService());

        // Turning auto-connect back on re-enables the lock without checking it, and the same check
        // now starts the dispatcher with vpn_command 1.
        autoConnect.performClick();
        assertTrue(Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", false));
        assertTrue(lock.isEnabled() && !lock.isChecked());
        VpnConnectionUtils.connectVpnIfInsecure(app, true, "wifi-security");
        // The last one: the tunnel shadow binds the IKEv2 state service on this device's first check.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent connect = started.get(started.size() - 1);
        assertEquals(VpnDispatcherService.class.getName(), connect.getComponent().getClassName());
        assertEquals(1, connect.getIntExtra("vpn_command", 0));
    }

    @Test
    public void settingsDrawerShowsProtocolInfoHelpLinksAndTheAccountAndLogsOutOnlyWhenConfirmed() throws Exception {
        openMain();
        // Built again from its saved state, as after a rotation.
        MainActivity activity = mainScreen.recreate().get();
        onScreen = activity;
        // frame is reset because the recreated activity has its own decor view for settle to size
        // and draw.
        frame = null;
        // Unbinds are counted before the drawer opens; an equal count afterwards shows the row
        // read the saved protocol without a bind and unbind round.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        ExpandableListView list = openSettings(activity, DrawerActivity.NavDrawerItemId.PROTOCOL);
        // The row shows the saved protocol without binding the VPN service anew.
        assertTrue(((RadioButton) find(list, ProtocolDrawerItem.class).findViewById(R.id.right_drawer_protocol_automatic_radio)).isChecked());
        assertEquals(unbound, shadowOf(app).getUnboundServiceConnections().size());
        // The info icon opens a dialog titled OpenVPN, which its cancel button closes.
        find(list, ProtocolDrawerItem.class).findViewById(R.id.right_drawer_protocol_openvpn_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("OpenVPN", ((TextView) info.findViewById(R.id.dialog_title)).getText().toString());
        info.findViewById(R.id.dialog_cancel_button).performClick();
        assertFalse(info.isShowing());

        list = openSettings(activity, DrawerActivity.NavDrawerItemId.HELP);
        // The knowledge-base entry opens the link from LinkProvider.
        find(list, HelpDrawerItem.class).findViewById(R.id.knowledgeBaseTextView).performClick();
        assertEquals(LinkProvider.getKbLink(app), shadowOf(app).getNextStartedActivity().getDataString());

        list = openSettings(activity, DrawerActivity.NavDrawerItemId.ACCOUNT_INFO);
        // The account item's first TextView shows the logged-in email.
        assertEquals(EMAIL, ((TextView) find(find(list, AccountInfoItemView.class), TextView.class)).getText().toString());

        long logout = ExpandableListView.getPackedPositionForGroup(
                activity.rightDrawerAdapter.indexOfItem(DrawerActivity.NavDrawerItemId.LOGOUT));
        // Logout asks for confirmation first. The negative button leaves the user logged in; the
        // positive one logs out, opens login and sends the logout request, which the test waits
        // for on the backend.
        click(list, logout);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Application.isLoggedIn());

        click(list, logout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntilStarted("LoginActivity");
        assertFalse(Application.isLoggedIn());
        runUntil(() -> backend.getReceived().stream().anyMatch(r -> r.path.equals("/api/app/logout")));
    }

    @Test
    public void firstRunTutorialFollowsTheVpnPermissionThroughBothDrawers() throws Exception {
        // The tutorial starts only once the permission is granted, not when the screen opens.
        MainActivity activity = logIn(EMAIL, false);
        assertNull(NavigationTutorial.getActive());
        grantVpnPermission(activity);
        assertNotNull(NavigationTutorial.getActive());

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The tutorial overlay is the last child of the decor view. Four clicks on it open and
        // close the left drawer and then the right one, and the last click ends the tutorial and
        // stores hasSeenTutorial in the activity's preferences.
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        overlay.performClick();
        settle();
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        overlay.performClick();
        settle();
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
        overlay.performClick();
        settle();
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
        overlay.performClick();
        settle();
        assertFalse(drawers.isDrawerOpen(Gravity.RIGHT));
        assertNull(NavigationTutorial.getActive());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("hasSeenTutorial", false));
    }

    @Test
    public void connectedTimeCountsWholeSecondsPastTwentyFiveDays() throws Exception {
        MainActivity activity = openMain();
        activity.findViewById(R.id.btnConnect).performClick();
        runUntil(() -> shown(activity) instanceof ConnectedFragment);
        // Connected 30 days ago: the screen built again (as when the app comes back) shows that time.
        Application.preferences.edit().putLong("connected_on", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
        MainActivity again = mainScreen.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(again) instanceof ConnectedFragment);
        // 30 × 24 gives 720 hours; the seconds digit may be any single figure, because the test
        // has run a few seconds.
        assertTrue(text(again, R.id.connected_time).startsWith("720:00:0"));
    }
}
