/*
 * Receives a repeating alarm and, each time it fires, reconnects the VPN when the stored last
 * action was connect, the account is not marked expired and a user is logged in. scheduleAlarm
 * registers the alarm with a PendingIntent aimed at this same receiver, so onReceive runs about
 * every fifteen minutes.
 */
package com.bravetro.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.bravetro.android.Application;

/**
 * Alarm that brings the VPN back when the user's last action was connect and the tunnel is gone.
 */
public class Watchdog extends BroadcastReceiver {
    private static final String TAG = "Watchdog";
    /**
     * Request code of the PendingIntent; together with the intent it identifies the alarm, which
     * is how cancel and FLAG_UPDATE_CURRENT find the earlier one.
     */
    private static final int ALARM_ID = 668;

    /**
     * Replaces any earlier watchdog alarm; the first check runs one interval from now.
     */
    public void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, Watchdog.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so a check due during
        // sleep runs when the device next wakes; inexact repeating lets the system shift each
        // firing.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to false, so without a stored connect action the watchdog does nothing.
        boolean wantsConnection = Application.preferences.getBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false);
        // Expired accounts get no automatic connect (see BaseVpnActivity.onStart).
        boolean expired = Application.preferences.getBoolean("expired", false);
        if (!wantsConnection || expired || !VpnConnectionUtils.isLoggedIn(context)) {
            return;
        }
        Log.d(TAG, "Checking the VPN");
        // connectVpn leaves a running tunnel alone.
        VpnConnectionUtils.connectVpn(context, "watchdog");
    }
}
