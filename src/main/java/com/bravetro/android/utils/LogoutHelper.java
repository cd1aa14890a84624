/*
 * Tears the session down in a fixed order: the alarm first, then every VPN path, then the stored
 * credentials, and only then the next screen. That screen is started with clearTask, so no screen
 * of the old session stays behind it.
 */
package com.bravetro.android.utils;

import android.content.Context;

import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.receivers.ExpiredReceiver;
import com.velrolio.sdk.VpnLaunchHelper;

/**
 * Ends the session on this device. Telling the server is ApiHelper.logOut's job, which callers run
 * first where they need it.
 */
public class LogoutHelper {
    /**
     * Stops the VPN and the internet lock, cancels the periodic account check, forgets the
     * session token and the VPN keys, then opens the login screen, or the main screen in expired
     * mode when the account expired. The account token (JWT) stays, since renewing an expired
     * account needs it; the user's own logout clears it before calling this.
     */
    public static void logout(Context context, boolean expired, boolean showVerificationRequired) {
        ExpiredReceiver.cancelExpiryAlarm(context);

        VpnConnectionUtils.disconnectVpn(context);
        // Both the launch helper's tunnel and the null VPN are stopped, so no traffic block
        // outlives the session.
        VpnLaunchHelper.getInstance().disconnect();
        VpnConnectionUtils.stopNullVpn(context);
        // Nothing may reconnect on the next start or network change.
        Application.preferences.edit()
                .putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false)
                .commit();

        // The preference above is written with commit, which returns only once it is stored, so a
        // process start right after logout already reads it as false.
        AppSettings.setSessionToken(null, true);
        AppSettings.setAccessKey(null, true);
        AppSettings.setSecretKey(null, true);
        // The launch helper's username and password are cleared as well, so a later connect finds
        // no credentials to reuse.
        VpnLaunchHelper.getInstance().setUsername(null);
        VpnLaunchHelper.getInstance().setPassword(null);

        if (expired) {
            // clearTask true, expired true, absent false: the main screen alone in its task, in
            // renew mode.
            ChooseScreenLauncher.startMainActivity(context, true, true, false);
        } else {
            // showVerificationRequired is passed on unchanged, and the login screen replaces the
            // whole task.
            ChooseScreenLauncher.startLoginActivityDefault(context, true, showVerificationRequired);
        }
    }
}
