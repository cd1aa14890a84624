/*
 * resumeConnectivity registers one receiver instance in code on the application context. From then
 * on each connectivity broadcast reaches onReceive, which returns early while suppressReconnect is
 * set or no network is up, and otherwise leaves the decision to
 * VpnConnectionUtils.connectVpnIfInsecure. suppressReconnect is a volatile static, so a write from
 * any thread is seen by the next broadcast. isInternetReachable stands apart as a blocking probe.
 */
package com.bravetro.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.bravetro.android.AppSettings;
import com.velrolio.sdk.smb.BraveTroClient;

/**
 * Auto-connect on an insecure Wi-Fi: on every network change the VPN is started when the joined
 * Wi-Fi is insecure (VpnConnectionUtils.connectVpnIfInsecure checks login, the auto-connect
 * setting and the network), unless a connection the user started is running.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityChange";

    /** True while the user's last action was connect (or the internet lock went up). */
    public static final String PREF_LAST_CONNECTION_ACTION_CONNECTED = "last_connection_action_connected";

    /** Set while a user-started connection runs; no automatic connect is made meanwhile. */
    public static volatile boolean suppressReconnect = false;

    /**
     * The application context last registered with, guarded by the class lock; a later call from
     * any context of the same app returns early, so the receiver is not registered twice.
     */
    private static Context registeredWith;

    /**
     * Registers the receiver once for the application (the manifest can no longer carry
     * connectivity broadcasts). The current state arrives at once, so a connection is resumed
     * where needed.
     */
    public static synchronized void resumeConnectivity(Context context) {
        // Always the application context, so the registration outlives the calling activity and
        // the early-return check compares like with like.
        Context app = context.getApplicationContext();
        if (registeredWith == app) {
            return;
        }
        registeredWith = app;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 a receiver registered in code states whether other apps may send to it;
        // NOT_EXPORTED still receives system broadcasts such as this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(new ConnectivityChangeReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(new ConnectivityChangeReceiver(), filter);
        }
    }

    /**
     * Asks the VPN API's probe; true when it answers. Blocks, so never call it on the main thread.
     */
    public static boolean isInternetReachable() {
        try {
            // A non-success answer gives false, and so does any exception thrown on the way.
            return BraveTroClient.getInstance().probe(AppSettings.getSessionToken()).isSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Probe failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (suppressReconnect) {
            Log.d(TAG, "User-started connection running, no auto-connect");
            return;
        }
        // Broadcasts also arrive when the network drops; with no connection there is nothing to
        // judge, so the broadcast is ignored.
        if (!VpnConnectionUtils.isNetworkConnected(context)) {
            Log.d(TAG, "No network");
            return;
        }
        VpnConnectionUtils.connectVpnIfInsecure(context, true, "wifi-security");
    }
}
