/*
 * Runs under Robolectric against a local backend server that is started fresh for each test, with
 * the client pointed at it through a system property. runServices stands in for Android's service
 * manager: it delivers started and stopped service intents to a map of live Service objects keyed
 * by class name, and await repeats that until a condition holds or ten seconds pass. logIn makes
 * the real installation, auth, config and locations calls and stores their results in AppSettings,
 * so every test begins logged in. Results are read back from shadows: notifications, alarms,
 * foreground state, events logged under the analytics tag, and the routes the VPN builder records.
 */
package com.bravetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;

import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.receivers.ExpiredReceiver;
import com.bravetro.android.utils.ApiHelper;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.bravetro.android.utils.Watchdog;
import com.velrolio.sdk.NullVPNService;
import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.VpnConstants;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnStatus;
import com.velrolio.sdk.classes.core.OpenVPNService;
import com.velrolio.sdk.smb.BraveTroApi;
import com.velrolio.sdk.smb.BraveTroClient;
import com.velrolio.sdk.smb.params.LicenseCodeParams;
import com.velrolio.sdk.smb.response.AuthResponse;
import com.velrolio.sdk.smb.response.Installation;
import com.webroot.mobile.wifisecurity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.strongswan.android.logic.VpnStateService;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import localbackend.BackendServer;
import okhttp3.Headers;

/**
 * The background jobs, each started the way the program starts it, with Android's part (running
 * the started services, answering binds, delivering alarms) played by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobsTest.ShadowVpnBuilder.class)
public class BackgroundJobsTest {
    /**
     * The account registered in logIn; the account check test later expires this same address on
     * the backend.
     */
    private static final String EMAIL = "bob@example.com";

    /** Android's VPN builder parses numeric addresses with a libcore call that the JVM lacks. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * Static, so it outlives each builder; setUp clears it, and the lock test compares it with
         * the exact list it expects.
         */
        static final List<String> routes = new ArrayList<>();
        /**
         * The real builder, so each call still reaches Android's own code once the text address
         * has been parsed here.
         */
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
            // InetAddress.getByName turns the numeric text into an address on the JVM, and the
            // overload that takes an address does the rest.
            return builder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
            routes.add(address + "/" + prefixLength);
            return builder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            // Recorded with a "not " prefix and not passed on, since the builder is returned
            // unchanged.
            routes.add("not " + packageName);
            return builder;
        }

        /** Android hands out the interface once the user has given the VPN consent, else null. */
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // prepare returns null once consent is given, as setUp arranges with
            // setPrepareResult(null); the interface is then a file in the cache directory, and
            // otherwise establish returns null.
            return VpnService.prepare(app) != null ? null : ParcelFileDescriptor.open(new File(app.getCacheDir(), "tun0"),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /**
     * Read when the class loads, so tearDown can put back the zone that one test changes.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private BackendServer backend;
    private android.app.Application app;
    /**
     * Keyed by class name, the same key an intent's component gives; runServices and service()
     * keep it in step with starts and stops.
     */
    private final HashMap<String, Service> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, null);
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        // The client reads its base URL when it is built.
        BraveTroClient.getInstance().init();
        app = RuntimeEnvironment.getApplication();
        // The profiles, the config and the reconnect flag are static state that outlives a test,
        // so each one is reset here.
        ProfileManager.getInstance(app).resetProfiles(app);
        AppSettings.setConfig(null);
        ConnectivityChangeReceiver.suppressReconnect = false;
        // The user has given the VPN consent.
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnBuilder.routes.clear();
        // Home has a pre-shared key, unlike the Cafe network the tests join with none, so each
        // test starts on a secured Wi-Fi.
        joinWifi("Home", "\"homepass1\"");

        // The engine services run and answer binds.
        OpenVPNService openVpn = Robolectric.setupService(OpenVPNService.class);
        VpnStateService stateService = Robolectric.setupService(VpnStateService.class);
        running.put(OpenVPNService.class.getName(), openVpn);
        running.put(VpnStateService.class.getName(), stateService);
        // The binders come from the service instances set up above, so a bind reaches the same
        // objects that runServices drives and ikev2State reads.
        Intent openVpnBind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        Intent stateBind = new Intent(app, VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openVpnBind, openVpnBind.getComponent(), openVpn.onBind(openVpnBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(stateBind, stateBind.getComponent(), stateService.onBind(stateBind));
    }

    @After
    public void tearDown() {
        // Puts back the zone that one test changes and the Wi-Fi that others replace, then stops
        // the server.
        TimeZone.setDefault(ZONE);
        joinWifi("Home", "\"homepass1\"");
        backend.stop();
    }

    // ---------------------------------------------------------------- Android's part

    /** Runs the main thread and hands each started or stopped service its intent, until calm. */
    private void runServices() throws Exception {
        // Repeats until a whole pass finds nothing to start or stop, because delivering one intent
        // can start or stop further services.
        boolean busy = true;
        while (busy) {
            // Posted main-thread work runs first, since it may itself start or stop services.
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // service() creates the service on its first intent; every delivery uses flags 0
                // and start id 1.
                service(intent).onStartCommand(intent, 0, 1);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                busy = true;
                // A stop for a service that was never started, or already stopped, finds nothing
                // in the map and is dropped.
                Service stopped = running.remove(intent.getComponent().getClassName());
                if (stopped != null) {
                    stopped.onDestroy();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Service service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            // Loads the class named by the intent; the cast cannot be checked, hence the
            // suppression above.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            // Built with the intent and created, as Android does before the first start command.
            running.put(name, Robolectric.buildService(cls, intent).create().get());
        }
        return running.get(name);
    }

    /** Waits for what the network or a background thread brings, running the main thread. */
    private void await(String what, BooleanSupplier condition) throws Exception {
        // Ten seconds from now; a reply that never comes fails the test with the given label
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        runServices();
        // The condition is checked after each run of the services, about every 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            runServices();
        }
    }

    /** The screen the logout opens, which is its last step. */
    private Intent awaitStartedActivity() throws Exception {
        // A one-element array lets the lambda keep the intent it took, since
        // getNextStartedActivity removes it from the queue.
        Intent[] started = new Intent[1];
        await("a screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private void joinWifi(String ssid, String preSharedKey) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Forgets every saved network so that the one added here is the only configuration.
        for (WifiConfiguration old : wifi.getConfiguredNetworks()) {
            wifi.removeNetwork(old.networkId);
        }
        WifiConfiguration config = new WifiConfiguration();
        // Configurations keep the SSID in double quotes, so Cafe is stored as "Cafe" with quotes;
        // callers pass the key already quoted, and a null key leaves the network open.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = preSharedKey;
        config.status = WifiConfiguration.Status.CURRENT;
        wifi.addNetwork(config);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info takes the bare name, without quotes.
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as the active network and as connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // ---------------------------------------------------------------- the app's part

    /** A logged-in user: the session and VPN keys of the backend's auth, its config and locations. */
    private void logIn() throws Exception {
        // Registers the account and returns the licence code that auth sends below.
        String licence = backend.registerAccount(EMAIL, "secret123456", "order-1", "localbackend.full.yearly.3_");
        BraveTroApi api = BraveTroClient.getInstance().getApi();
        // Registers the installation under the same device id that auth and AppSettings then use.
        api.createInstallation(new Installation(app, "device-1", null, app.getPackageName(), "en", "1.1.0")).execute();
        AuthResponse.Data auth = api.auth(new LicenseCodeParams(licence, "device-1")).execute().body().getData();
        // Stores the session token and VPN keys in AppSettings as the app's own login would; the
        // connect tests read them back from there.
        AppSettings.setSmdInstallationId("device-1");
        AppSettings.setSessionToken(auth.getJwt().getToken(), true);
        AppSettings.setAccessKey(auth.getVpn().getAccessKey(), true);
        AppSettings.setSecretKey(auth.getVpn().getSecretKey(), true);
        AppSettings.setEulaAgreed(true);
        ApiHelper.loadConfig(app, null);
        // The config arrives asynchronously, so the test waits until AppSettings holds it.
        await("config", () -> AppSettings.getConfig() != null);
        // Stores the locations, then schedules the periodic account check and opens the main screen.
        ApiHelper.loadLocations(app, false, null, null);
        assertEquals(MainActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Matches on the receiver class of each alarm's saved intent; returns null when no alarm
        // targets that receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm expiryAlarm() {
        return alarmFor(ExpiredReceiver.class);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Each message logged under the analytics tag is one event.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * A prefix match, because event messages go on with values such as the connected time after
     * the fields a test names.
     */
    private static boolean has(List<String> events, String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) return true;
        }
        return false;
    }

    private VpnStateService.State ikev2State() {
        // Reads the state service that setUp put in the map.
        return ((VpnStateService) running.get(VpnStateService.class.getName())).getState();
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void dispatcherConnectsWithTheStoredKeysAndDisconnectsOnCommand() throws Exception {
        logIn();
        // A second connect command while the first still binds takes its place: the first
        // command's binding is released.
        VpnConnectionUtils.connectVpn(app, "user_action");
        VpnConnectionUtils.connectVpn(app, "user_action");
        runServices();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // The connect command started the dispatcher, so runServices has put it in the map.
        Service dispatcher = running.get(VpnDispatcherService.class.getName());
        Notification foreground = shadowOf(dispatcher).getLastForegroundNotification();
        assertEquals(app.getString(R.string.vpn_is_active), title(foreground));
        assertEquals(app.getString(R.string.notification_bgwork_channel_name),
                notifications().getNotificationChannel(foreground.getChannelId()).getName());
        // The backend's config asks for IKEv2; the stored VPN keys are the engine's credentials.
        assertEquals(VpnStateService.State.CONNECTED, ikev2State());
        assertEquals(AppSettings.getAccessKey(), ProfileManager.getInstance(app).getSelectedProfile().mUsername);
        assertTrue(has(events(), "connect_started vpn_location=United Kingdom - London vpn_connect_source=user_action"));
        assertTrue(has(events(), "connect_success vpn_location=United Kingdom - London"));

        // Command 2 is what VpnConnectionUtils.disconnectVpn sends while a tunnel is up.
        app.startForegroundService(new Intent(app, VpnDispatcherService.class).putExtra("vpn_command", 2));
        runServices();
        assertEquals(VpnStateService.State.DISABLED, ikev2State());
        assertTrue(shadowOf(dispatcher).isForegroundStopped());
        assertTrue(has(events(), "disconnect_success time_connected="));
        // A disconnect must leave the remembered last action as not connected; the default of true
        // makes a missing value fail the check too.
        assertFalse(Application.preferences.getBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, true));
    }

    @Test
    public void chosenProtocolWinsAndNeitherASessionNorConsentIsSkipped() throws Exception {
        logIn();
        // With protocol 2 chosen, the asserts below expect OpenVPN: its service gets a controller
        // and the IKEv2 state stays disabled.
        AppSettings.setSelectedProtocol(2);
        VpnConnectionUtils.connectVpn(app, "user_action");
        runServices();
        assertNotNull(((OpenVPNService) running.get(OpenVPNService.class.getName())).getController());
        assertEquals(VpnStateService.State.DISABLED, ikev2State());
        assertTrue(has(events(), "connect_success"));
        // OpenVPN's TUN failure asks for a restart.
        VpnStatus.logError(VpnConstants.PROXY_ERROR, "TUN open failed");
        assertEquals(app.getString(R.string.vpn_failed_to_load), title(notification(VpnConnectionUtils.serviceNotificationId)));

        // Without VPN consent the user is asked through a notification; nothing starts.
        ShadowVpnService.setPrepareResult(new Intent());
        // Clears earlier events so the check below sees only this attempt.
        ShadowLog.clear();
        VpnConnectionUtils.connectVpn(app, "user_action");
        runServices();
        assertEquals(app.getString(R.string.activate_auto_wifi_protection), title(notification(VpnConnectionUtils.serviceNotificationId)));
        assertFalse(has(events(), "connect_started"));
        // Nor does the internet lock stay up without it, as it gets no interface.
        app.startService(new Intent(app, VpnDispatcherService.class).putExtra("vpn_command", 3)
                .putExtra(NullVPNService.excludeCommandExtra, ""));
        runServices();
        assertTrue(shadowOf(running.get(NullVPNService.class.getName())).isStoppedBySelf());

        // Without a session token command 1 does nothing.
        ShadowVpnService.setPrepareResult(null);
        // Consent is given again, so only the missing token can hold this connect back.
        AppSettings.setSessionToken(null, true);
        VpnConnectionUtils.connectVpn(app, "user_action");
        runServices();
        // The events still hold the attempt above, which logged no connect_started, so any match
        // would come from this one.
        assertFalse(has(events(), "connect_started"));
    }

    @Test
    public void insecureWifiLocksTheInternetWhileConnectingUntilCommand4() throws Exception {
        logIn();
        // An open network, as the key is null.
        joinWifi("Cafe", null);
        VpnConnectionUtils.connectVpn(app, "user_action");
        // Waits instead of running once, because the lock follows a request to the backend, as the
        // probe path below shows.
        await("the internet lock", () -> running.containsKey(NullVPNService.class.getName()));

        assertTrue(paths().contains("GET /api/app/probe"));
        assertEquals(app.getString(R.string.internet_lock_activated), title(notification(VpnConnectionUtils.lockNotificationId)));
        // All IPv4 traffic goes into the lock's interface, except this app's own.
        assertEquals(Arrays.asList("0.0.0.0/0", "not " + app.getPackageName()), ShadowVpnBuilder.routes);

        // Command 4 must stop the lock service and cancel its notification.
        app.startService(new Intent(app, VpnDispatcherService.class).putExtra("vpn_command", 4));
        runServices();
        assertFalse(running.containsKey(NullVPNService.class.getName()));
        assertNull(notification(VpnConnectionUtils.lockNotificationId));
    }

    @Test
    public void lockSwitchedOffKeepsTheInternetOpenOnAnInsecureWifi() throws Exception {
        logIn();
        joinWifi("Cafe", null);
        Application.preferences.edit().putBoolean("VPN_LOCK_ON_WIFI", false).commit();
        VpnConnectionUtils.connectVpn(app, "user_action");
        runServices();
        // Gives background work time to send a probe, so that its absence below means something.
        Thread.sleep(300);
        runServices();
        assertEquals(VpnStateService.State.CONNECTED, ikev2State());
        assertFalse(paths().contains("GET /api/app/probe"));
        assertFalse(running.containsKey(NullVPNService.class.getName()));
    }

    @Test
    public void joiningAnInsecureWifiConnectsTheVpn() throws Exception {
        logIn();
        joinWifi("Cafe", null);
        // The broadcast the system sends on a network change; the test itself sends no connect
        // command.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the internet lock", () -> running.containsKey(NullVPNService.class.getName()));

        assertEquals(VpnStateService.State.CONNECTED, ikev2State());
        // The source is wifi-security, not user_action, which shows that the broadcast started
        // this connect.
        assertTrue(has(events(), "connect_started vpn_location=United Kingdom - London vpn_connect_source=wifi-security"));
    }

    @Test
    public void autoConnectIsHeldBackWhileAUserStartedConnectionRunsOrOnASecureWifi() throws Exception {
        logIn();
        joinWifi("Cafe", null);
        // On an open network this flag alone must hold the connect back.
        ConnectivityChangeReceiver.suppressReconnect = true;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runServices();
        assertFalse(running.containsKey(VpnDispatcherService.class.getName()));

        ConnectivityChangeReceiver.suppressReconnect = false;
        // Then a keyed network with the flag cleared: still no dispatcher.
        joinWifi("Home", "\"homepass1\"");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runServices();
        assertFalse(running.containsKey(VpnDispatcherService.class.getName()));
    }

    @Test
    public void accountCheckImportsANewPrivateDeployThenLogsOutOnceExpired() throws Exception {
        // A device away from UTC (tearDown sets the zone back): the server's deploy times are UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        logIn();
        ShadowAlarmManager.ScheduledAlarm alarm = expiryAlarm();
        // The account check repeats every 15 minutes, 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.interval);
        // May be null when logIn recorded no deploy; the wait below allows for that.
        Date loginDeploy = AppSettings.getLastPrivateDeploy();

        // Taken before the location is added, so the recorded deploy time must lie within a minute
        // of it whatever the device zone.
        long before = System.currentTimeMillis();
        String office = backend.addPrivateLocation("Office", "office.vpn.localhost", 47.6, -122.3);
        // Fires the account check now instead of waiting for the alarm.
        alarm.operation.send();
        // The deploy time is recorded after the import.
        await("the private location", () -> AppSettings.getLastPrivateDeploy() != null
                && (loginDeploy == null || AppSettings.getLastPrivateDeploy().after(loginDeploy)));
        // A time misread by the New York offset would be hours off, far outside this 60-second
        // margin.
        assertTrue(Math.abs(AppSettings.getLastPrivateDeploy().getTime() - before) < 60000);
        // A reply without a deploy time brings no new deploy.
        assertFalse(ApiHelper.isNewDeploy(Headers.of()));
        // Looked up by the value the backend returned when the location was added.
        VpnProfile imported = ProfileManager.getProfile(app, office);
        assertTrue(imported.isPrivate);
        assertFalse(imported.isFavorite);

        // The same alarm's next check must now log out.
        backend.expireAccount(EMAIL);
        alarm.operation.send();
        Intent main = awaitStartedActivity();
        assertNull(AppSettings.getSessionToken());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("expired", false));
        // The logout also cancels the account check alarm.
        assertNull(expiryAlarm());
    }

    @Test
    public void accountCheckLogsOutARejectedSessionButNotOnANetworkFailure() throws Exception {
        logIn();
        ShadowAlarmManager.ScheduledAlarm alarm = expiryAlarm();
        String session = AppSettings.getSessionToken();
        // With the server gone the check fails on the network; a log line under the receiver's tag
        // that starts with "Failure" shows that the check ran.
        backend.stop();
        alarm.operation.send();
        await("the failed check", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExpiredReceiver")) {
                if (item.msg.startsWith("Failure")) return true;
            }
            return false;
        });
        // A network failure keeps the session.
        assertEquals(session, AppSettings.getSessionToken());

        // A new server knows no session.
        backend = BackendServer.start(0, null);
        System.setProperty(BraveTroClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        BraveTroClient.getInstance().init();
        alarm.operation.send();
        Intent login = awaitStartedActivity();
        assertNull(AppSettings.getSessionToken());
        // A rejected session leads to the login screen, not to the main screen with the expired
        // flag.
        assertEquals("com.bravetro.android.activities.LoginActivity", login.getComponent().getClassName());
    }

    @Test
    public void watchdogScheduledByTheMainScreenBringsTheVpnBack() throws Exception {
        logIn();
        // Marks the last action as a connect, so the watchdog has a connection to bring back.
        Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, true).commit();
        // Building the main screen is what schedules the watchdog alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        runServices();
        // Clears events so the check below sees only the watchdog's connect.
        ShadowLog.clear();

        // Fires the watchdog alarm at once.
        alarmFor(Watchdog.class).operation.send();
        runServices();
        assertTrue(has(events(), "connect_started vpn_location=United Kingdom - London vpn_connect_source=watchdog"));
        assertEquals(VpnStateService.State.CONNECTED, ikev2State());
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Each request the backend received, as method and path, for example "GET /api/app/probe".
        for (BackendServer.Received r : backend.getReceived()) {
            paths.add(r.method + " " + r.path);
        }
        return paths;
    }
}
