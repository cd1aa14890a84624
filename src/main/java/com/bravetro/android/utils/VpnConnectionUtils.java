/*
 * Decides when to route traffic through the VPN or through the internet lock, and sends each
 * decision to VpnDispatcherService as an integer "vpn_command" extra: 1 connects, 2 disconnects
 * and 3 starts the lock. The entry points check user preferences, network connectivity, VPN
 * permission and wifi security before acting; when permission is missing they post a notification
 * instead of starting the service. startNullVpn ends in waitForProbe, a background thread that
 * polls until the internet is reachable, and the static probeRunning flag keeps a second probe
 * from starting meanwhile. Notifications are built here, and on Android O and later their channels
 * are created on demand.
 */
package com.bravetro.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velrolio.sdk.NullVPNService;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.BaseVpnDispatcherService;
import com.bravetro.android.VpnDispatcherService;
import com.bravetro.android.activities.DispatchActivity;
import com.bravetro.android.activities.MainActivity;
import com.webroot.mobile.wifisecurity.R;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VpnConnectionUtils {

    /**
     * Fixed id for service notifications. Posting again with it replaces the earlier one, and
     * cancelServiceNotification removes it.
     */
    public static int serviceNotificationId = 12346;
    /**
     * A separate id, so the internet lock notification neither replaces the service notification
     * nor goes away when that one is cancelled.
     */
    public static int lockNotificationId = 12347;
    public static String TAG = "ReceiverUtils";

    /**
     * True while the waitForProbe polling thread runs. A call made while it is set returns
     * without starting a second probe.
     */
    private static volatile boolean probeRunning = false;
    private static boolean userExpired = false;

    /**
     * Creates the channel only when none exists with this id; an existing channel is left
     * untouched, so a different name or importance here does not reach devices that already have
     * it. getNotificationChannel needs Android O, which buildNotification checks before calling
     * this.
     */
    public static void ensureNotificationChannel(Context context, String channelId) {
        String name;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null) {

            name = getChannelName(context, channelId);

            channel = new NotificationChannel(channelId, name, getChannelImportance(channelId));
            manager.createNotificationChannel(channel);
        }
    }

    public static boolean hasVpnPermission(Context context){
        Log.d(TAG, "Checking for VPN permission");
        // VpnService.prepare returns null once the user has granted this app VPN consent, and
        // otherwise returns an Intent that asks for it.
        if (VpnService.prepare(context.getApplicationContext()) == null) {
            Log.d(TAG, "Got it!");
            return true;
        } else {
            Log.d(TAG, "Don't have it!");
            return false;
        }
    }

    public static void cancelServiceNotification(Context context){
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(serviceNotificationId);
    }

    public static void connectVpn(Context context, String source) {
        Log.i(TAG, "Action: connectVPN");

        // The checks run in this order. An up tun0 interface means there is nothing to do. No wifi
        // or mobile network sends a disconnect. Missing VPN permission posts a notification that
        // opens MainActivity instead of starting the service.
        if (isVpnActive(context)) {
            Log.i(TAG, "Was going to connectVPN but it's already active");
            return;
        } else if (!isNetworkConnected(context)) {
            Log.i(TAG, "Was going to connectVPN but there's no network connection");
            // disconnectVpn cancels the service notification and sends the stop command only if
            // tun0 is up.
            disconnectVpn(context);
            return;
        } else if (!hasVpnPermission(context)) {
            // Need to ask the user for permission first
            showNotification(context, context.getString(R.string.activate_auto_wifi_protection),
                    context.getString(R.string.in_order_to_activate_your_automatic_wifi_protection),
                    serviceNotificationId, MainActivity.class, "notification_service");

            return;
        }

        // Only the wifi-security source posts the service notification; source must not be null
        // here, since equals is called on it.
        if (source.equals("wifi-security")) {
            showNotification(context, context.getString(R.string.wifi_security_enabled), context.getString(R.string.you_just_connected_to_unsecured_hotspot_bravetro,context.getString(R.string.app)),
                    serviceNotificationId, DispatchActivity.class, "notification_service");
        }

        // Trigger value 1 is recorded before the start command; startInternetLock sets the same
        // value.
        BaseVpnDispatcherService.setVpnConnectionTrigger(1);

        // Start the service
        Intent intent = new Intent(context, VpnDispatcherService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("vpn_command", 1);
        bundle.putString("source", source);
        intent.putExtras(bundle);
        // From Android O, a service started in the background must go through
        // startForegroundService, and it must then call startForeground within a short time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void connectVpnIfInsecure(Context context, boolean checkConfig, String source) {
        Log.i(TAG, "Action: connectVPNIfInsecure(" + checkConfig + ")");

        // If 'checkConfig' is true, check the login state and the user prefs first.
        // If it's false, skip those checks and continue with the logic

        if (checkConfig) {
            // With checkConfig true, the method stops here when there is no stored secret key or
            // when VPN_AUTOCONNECT_ON_WIFI is false. The preference counts as enabled when it has
            // never been written.
            if (!isLoggedIn(context)) {
                Log.e(TAG, "Not logged in -- not starting VPN");
                return;
            } else {
                // Check the user prefs
                if (!Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true)) {
                    Log.e(TAG, "Wifi autoconnect was disabled, ignoring connectVPNIfInsecure");
                    return;
                } else {
                    // Prefs were set so we can continue
                    Log.d(TAG, "SETTING_VPN_AUTOCONNECT enabled, continuing with connectVPNIfInsecure");
                }

            }
        } else {
            Log.d(TAG, "Skipping options check");
        }

        // But if it's insecure, start the VPN
        if (isWifiSecure(context)) {
            Log.d(TAG, "Wifi was secure, not connecting");
            return;
        } else if (isVpnActive(context)) {
            Log.d(TAG, "VPN is already active, ignoring");
            return;
        }

        // connectVpn checks again whether the VPN is active and also checks the network and the
        // permission.
        connectVpn(context, source);
    }

    public static void disconnectVpn(Context context) {
        // The service notification is cancelled even when no VPN is running.
        cancelServiceNotification(context);

        if (!isVpnActive(context)) {
            Log.i(TAG, "Was going to disconnectVPN but we don't need to -- VPN not active");
        } else {
            Log.i(TAG, "Action: disconnectVPN");


            Intent intent = new Intent(context, VpnDispatcherService.class);
            // Command 2 is sent without a source and without setting the connection trigger.
            intent.putExtra("vpn_command", 2);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Any channel id other than notification_bgwork, unknown ones included, gets the service
     * channel name.
     */
    private static String getChannelName(Context context, String channelId) {
        String name;
        switch (channelId) {
            case  "notification_bgwork":
                name = context.getString(R.string.notification_bgwork_channel_name);
                break;
            case  "notification_service":
            default:
                name = context.getString(R.string.notification_service_channel_name);
                break;
        }
        return name;
    }

    /**
     * Every id, known or not, gets low importance, so these notifications make no sound.
     */
    private static int getChannelImportance(String channelId) {
        int importance;
        switch (channelId) {
            case  "notification_bgwork":
            case  "notification_service":
            default:
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
        }
        return importance;
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // Only a wifi or mobile active network counts, and a network that is still connecting
        // already counts as connected. Other types such as ethernet, or no active network at all,
        // give false.
        if ((info != null) && ((info.getType() == ConnectivityManager.TYPE_WIFI) || (info.getType() == ConnectivityManager.TYPE_MOBILE)) && (info.isConnectedOrConnecting())) {
            return true;
        }
        return false;
    }

    public static boolean isLoggedIn(Context context) {
        // Logged in means a stored secret key that is neither null nor empty.
        if (AppSettings.getSecretKey() != null && !AppSettings.getSecretKey().equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Detects the VPN only by an up interface named tun0, so a VPN on another interface name reads
     * as inactive. Any failure while listing interfaces returns false, including a null
     * enumeration, which makes Collections.list throw.
     */
    public static boolean isVpnActive(Context context) {
        List<String> interfaces = new ArrayList<>();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp()) {
                    interfaces.add(intf.getName());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get network list");
            return false;
        }


        if (interfaces.contains("tun0")) {
            Log.d(TAG, "VPN is active");
            return true;
        } else {
            Log.d(TAG, "VPN is inactive");
            return false;
        }
    }


    /**
     * Returns false only when the current configured network is found and has no pre-shared key,
     * or when it is the test SSID below. Every case where the state cannot be determined returns
     * true. Example: being connected to an open network whose entry is CURRENT with a null
     * preSharedKey gives false, so callers start protection.
     */
    public static boolean isWifiSecure(Context context) {
        // Test network security
        boolean conditionSecure = false;

        WifiManager wifiManager;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        if (connectionInfo != null) {
            // This list only includes configured networks, so we have to go looking for
            // the one we're using.

            List<WifiConfiguration>
                    configuredNetworks = wifiManager.getConfiguredNetworks();

            WifiConfiguration activeConfig = null;

            // A null list is logged as wifi off and treated as secure.
            if (configuredNetworks == null) {
                Log.d(TAG, "Wifi off");
                return true;
            }

            // The current network is the configured entry whose status is CURRENT; the first match
            // is used.
            for (WifiConfiguration config : configuredNetworks) {
                // The network we're currently connected to
                if (config.status == WifiConfiguration.Status.CURRENT) {
                    activeConfig = config;
                    break;
                }
            }

            if (activeConfig != null) {
                Log.e(TAG, "Connected to " + activeConfig.SSID);
                Log.e(TAG, "Key " + (activeConfig.preSharedKey != null ? "present" : "absent"));
                // A network without a pre-shared key counts as insecure
                if (activeConfig.preSharedKey != null) {
                    conditionSecure = true;
                }

                // A network with exactly this SSID, quotes included, always counts as insecure,
                // even when it has a key.
                if (activeConfig.SSID.equals("\"TestHotspot-0001\"")) {
                    // Testing
                    conditionSecure = false;
                    Log.e(TAG, "Testing -- insecure");
                }

                Log.e(TAG, "Result: " + conditionSecure);

            } else {
                Log.e(TAG, "Couldn't find an activeconfig -- wifi on but not connected?");
                // Wifi info is present but no entry is CURRENT; this counts as secure.
                return true;
            }
        } else {

            Log.e(TAG, "Couldn't get connection info");
            return true;
        }

        return conditionSecure;
    }


    /**
     * Shows a system notification.
     *
     * @param context Context
     * @param title notification title
     * @param text notification text
     * @param notificationId id of the notification
     * @param cls the activity to open when the notification is tapped (MainActivity if null)
     * @param channelId notification channel
     */
    public static void showNotification(Context context, String title, String text, int notificationId, Class cls, String channelId) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = buildNotification(context, title, text, cls, channelId);
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Notifying with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notification);
        Log.d(TAG, "Notify: " + title + "|" + text + " (" + notificationId + ")");
    }

    /**
     * Called only from the probe thread, once the internet is reachable. It sends command 3 with
     * the exclude extra, then posts the lock notification under lockNotificationId with a null
     * activity, which buildNotification turns into MainActivity.
     */
    private static void startInternetLock(Context context) {

        BaseVpnDispatcherService.setVpnConnectionTrigger(1);

        Intent intent = new Intent(context, VpnDispatcherService.class);
        intent.putExtra("vpn_command", 3);
        intent.putExtra(NullVPNService.excludeCommandExtra, "");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        showNotification(context, context.getString(R.string.internet_lock_activated),
                context.getString(R.string.internet_traffic_is_stopped),
                lockNotificationId, null, "notification_service");
        Log.e(TAG, "service dispatched");
    }

    public static Notification buildNotification(Context context, String contentTitle, String contentText, Class cls, String channelId) {

        Notification.Builder builder = createBaseBuilder(context, contentTitle, contentText, false);
        Class launchActivity = cls;
        if (launchActivity == null) launchActivity = MainActivity.class;

        // fromNotification marks launches that come from a tap. SINGLE_TOP reuses the activity
        // when it is already at the top of its task instead of creating another.
        Intent intent = new Intent(context, launchActivity);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is used for every notification, so notifications that open the same
        // activity share one PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and
        // FLAG_IMMUTABLE gives the explicit mutability flag that newer Android versions require.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Channels exist only on Android O and later; before that no channel is set.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

            ensureNotificationChannel(context, channelId);
            builder.setChannelId(channelId);
        }

        // getNotification is the older name for build and returns the built Notification.
        Notification notification = builder.getNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Turn off arrow on top right of alerts
            int rightIconId =
                    context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (rightIconId != 0) {
                // Each layout may be null depending on how the notification was built, so each is
                // checked before the icon is hidden.
                if (notification.contentView != null)
                    notification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
                if (notification.headsUpContentView != null)
                    notification.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                if (notification.bigContentView != null)
                    notification.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
            }
        }
        return notification;
    }

    private static Notification.Builder createBaseBuilder(Context context, String contentTitle, String contentText, boolean onlyAlertOnce) {
        // setOngoing(false) keeps the notification dismissible. buildNotification passes false for
        // onlyAlertOnce, so re-posting the same id can alert again.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setOngoing(false)
                .setSmallIcon(R.drawable.bravetro_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                // BigTextStyle lets the expanded notification show the full text instead of one
                // truncated line.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setStyle(new Notification.BigTextStyle().bigText(contentText));
                }
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    // Sets the notification accent color on Lollipop and later.
                    builder.setColor(context.getResources().getColor(R.color.notification_color));
                }
        return builder;
    }

    public static void setUserExpired(boolean userExpired) {
        Log.d(TAG, "User Expired: " + userExpired);
        VpnConnectionUtils.userExpired = userExpired;
    }

    /**
     * Checks run in order: the VPN_LOCK_ON_WIFI and VPN_AUTOCONNECT_ON_WIFI preferences, each
     * treated as enabled when unset, then network connectivity; a failure at any of these stops
     * the null VPN. Missing VPN permission then posts a notification but leaves any running null
     * VPN alone. Only when every check passes does the probe start.
     */
    public static void startNullVpn(Context context, String source, boolean waitForProbe) {

        Log.e(TAG, "in startNullVPN()");

        if (!Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", true)) {
            Log.e(TAG, "Internet Lock (Kill Switch) was disabled, ignoring");

            stopNullVpn(context);
            return;
        } else {
            Log.d(TAG, "Internet Lock (Kill Switch) setting enabled, continuing");
        }

        if (!Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true)) {
            Log.e(TAG, "Wifi autoconnect was disabled, ignoring nullvpn");

            stopNullVpn(context);
            return;
        } else {
            Log.d(TAG, "SETTING_VPN_AUTOCONNECT enabled, continuing");
        }

        if (!isNetworkConnected(context)) {
            Log.e(TAG, "Internet was not connected, ignoring nullvpn");

            stopNullVpn(context);
            return;
        } else if (!hasVpnPermission(context)) {
            showNotification(context, context.getString(R.string.activate_auto_wifi_protection),
                    context.getString(R.string.in_order_to_activate_your_automatic_wifi_protection),
                    serviceNotificationId, null, "notification_service");

            return;
        }

        waitForProbe(context);
    }

    /**
     * Starts the lock path only when wifi is confirmed insecure; an unknown wifi state counts as
     * secure, so nothing starts then.
     */
    public static void startNullVpnIfInsecure(Context context) {
        Log.d(TAG, "startNullVPNIFInsecure()");

        if (!isWifiSecure(context)) {
            Log.d(TAG, "We are insecure!");
            startNullVpn(context, null, false);
        }

    }

    private static void waitForProbe(final Context context) {
        // Polls in the background while the wifi stays insecure and starts the Internet Lock
        // once the internet is reachable; the delay between polls grows over time

        final Long startTime = (new Date().getTime() / 1000);
        // Wifi is checked through the application context, while the network check and the lock
        // start use the context that was passed in.
        final Context appContext = Application.appContext;

        if (probeRunning) {
            Log.d(TAG, "Ignoring waitForProbe -- already underway");
            return;
        }

        Log.e(TAG, "starting in waitForProbe()");
        // Set before the thread starts, so a second call right after this one is ignored.
        probeRunning = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // If wifi is already secure, the loop never runs and the finally block clears the
                // flag at once.
                Boolean keepPolling = (!isWifiSecure(appContext));
                Log.e(TAG, "probeRunning! " + keepPolling);

                try {
                    // The loop ends when wifi becomes secure, when the network drops, or when the
                    // probe succeeds; only success starts the lock.
                    while (keepPolling && isNetworkConnected(context)) {
                        keepPolling = (!isWifiSecure(appContext));
                        // Needs the internet reachable and wifi still insecure. Wifi is checked
                        // again on each pass, so moving to a secure network ends the loop without
                        // a lock.
                        Boolean networkIsGood = ConnectivityChangeReceiver.isInternetReachable() && keepPolling && probeRunning;

                        if (networkIsGood) {
                            // We need to start the Internet Lock service
                            Log.d(TAG, "Probe success");
                            startInternetLock(context);
                            probeRunning = false;
                            // Records the last connection action as connected; each failed pass
                            // writes false instead.
                            Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, true).apply();
                            break;
                        } else {
                            Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false).apply();
                            Log.e(TAG, "probe failed");

                            long now = (new Date().getTime() / 1000);
                            int retryDelay = 1000;
                            // The delay grows with time since the probe began. Up to 15 s it polls
                            // every 1 s, from 16 to 60 s every 2 s, from 61 to 900 s every 10 s,
                            // and after that every 60 s. Example: at 30 s, 30 > 15 but not > 60,
                            // so the delay is 2000 ms.
                            long seconds = now - startTime;
                            if (seconds > 900)
                                retryDelay = 60000;
                            else if (seconds > 60)
                                retryDelay = 10000;
                            else if (seconds > 15)
                                retryDelay = 2000;

                            try {
                                Log.d(TAG, "probe delay = " + retryDelay);
                                Thread.sleep(retryDelay);
                            } catch (Exception e) {
                                // An interrupted sleep just starts the next pass at once.
                                continue;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Log.d(TAG, "Probe ended");
                    // Clears the flag however the thread ends, so a later startNullVpn can begin a
                    // new probe.
                    probeRunning = false;
                }
            }
        }).start();
    }



    /**
     * Delegates to NullVPNService; startNullVpn calls this whenever a preference or connectivity
     * check fails.
     */
    public static void stopNullVpn(Context context){
        NullVPNService.stopVpnService(context);
    }
}
