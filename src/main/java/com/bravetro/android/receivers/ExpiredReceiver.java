package com.bravetro.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.velrolio.sdk.SdkPreferences;
import com.velrolio.sdk.smb.BraveTroClient;
import com.velrolio.sdk.smb.response.VpnLocation;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.utils.ApiHelper;
import com.bravetro.android.utils.LogoutHelper;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Alarm-driven session check. Each alarm calls checkAuthentication and logs out when the account
 * has expired or the session is rejected.
 */
public class ExpiredReceiver extends BroadcastReceiver {

    private static final String TAG = ExpiredReceiver.class.getSimpleName();

    /**
     * This must use the same alarm id as scheduleRepeatingAlarm (667). Otherwise the cancel
     * matches no PendingIntent and the alarm keeps firing.
     */
    public static void cancelExpiryAlarm(Context context) {
        int alarmId = 667;
        cancelAlarm(context, alarmId);
    }

    /**
     * Cancel the AlarmManager alarm to check the periodic device authentication.
     *
     * @param context the Application context.
     * @param alarmId the alarm id.
     */
    private static void cancelAlarm(Context context, int alarmId) {
        PendingIntent pendingIntent = createAlarmIntent(context, alarmId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void importPrivateServers(Response response, final Context context) {
        // Private locations are re-imported only when the headers report a new deployment.
        if (ApiHelper.isNewDeploy(response.headers())) {
            ApiHelper.fetchVpnLocations(new Callback<VpnLocationsResponse>() {
                @Override
                public void onFailure(Call<VpnLocationsResponse> call, Throwable t) {
                    Log.e(TAG, "error getting private servers");
                }

                @Override
                public void onResponse(Call<VpnLocationsResponse> call, Response<VpnLocationsResponse> response) {
                    if (response.isSuccessful()) {
                        if (response.body().getData().getVpnLocations().getPrivate() == null) {
                            return;
                        }
                        HashMap<String, Boolean> serverPermissions = SdkPreferences.getInstance(context).getServerFlags();
                        for (VpnLocation l : response.body().getData().getVpnLocations().getPrivate()) {
                            Boolean isPriv = serverPermissions.get(l.getObjectId());
                            // Servers with no stored flag are added as not private.
                            if (isPriv == null) isPriv = false;

                            BraveTroClient.getInstance().importProfile(context, l, AppSettings.getConfig(), isPriv, true, false, false, false);
                        }

                        Log.i(TAG, "Imported " + response.body().getData().getVpnLocations().getPrivate().size() + " vpn profiles");
                        // The deploy timestamp is stored only after every profile is added. A
                        // failed or empty fetch leaves the previous value in place.
                        String lastDeployedStr = response.headers().get("X-SVPNAPI-Last-Deploy-At");
                        AppSettings.setLastPrivateDeploy(lastDeployedStr);
                    } else {
                        Log.e(TAG, "error getting private servers.");
                    }
                }
            });
        }
    }

    /**
     * Schedule a repeating alarm to periodically check if the device is still authenticated.
     *
     * @param context   the Application context.
     * @param intervalM the interval in minutes between checks.
     */
    public static void scheduleRepeatingAlarm(Context context, int intervalM) {
        // Converts minutes to milliseconds in int arithmetic, so 15 gives 900000. Values above
        // 35791 overflow Integer.MAX_VALUE.
        int interval = intervalM * 60 * 1000;
        int alarmId = 667;
        scheduleAlarm(context, interval, alarmId);
    }

    /**
     * Schedule an alarm to check the periodic device authentication.
     *
     * @param context           the Application context.
     * @param intervalMilliSecs the interval in milliseconds between each alarm trigger.
     * @param alarmId           the alarm id.
     */
    private static void scheduleAlarm(Context context, int intervalMilliSecs, int alarmId) {
        PendingIntent pendingIntent = createAlarmIntent(context, alarmId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME_WAKEUP counts time spent in deep sleep and wakes the device. The first
        // run comes one full interval after scheduling.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMilliSecs,
                intervalMilliSecs, pendingIntent);
    }

    /**
     * Create the alarm intent for the periodic device authentication check.
     *
     * @param context the application context.
     * @param alarmId the alarm id.
     * @return the pending intent configured to handle this check.
     */
    private static PendingIntent createAlarmIntent(Context context, int alarmId) {
        Intent intent = new Intent(context, ExpiredReceiver.class);
        intent.putExtra("alarmId", alarmId);
        // The request code and intent identify the PendingIntent, so the same alarmId yields the
        // same one for schedule and cancel. FLAG_UPDATE_CURRENT refreshes its extras, and Android
        // 12 and later require an explicit mutability flag.
        return PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * This method will be called when our alarm goes off.  It will check to see whether the subscription is still
     * in good standing.  If it is not, it will  log the user out.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive");
        intent.getExtras().getInt("alarmId");
        //only do this check if somebody is actually logged in
        if (!Application.isLoggedIn()) {
            return;
        }

        BraveTroClient.getInstance().checkLogin(AppSettings.getSessionToken(),
                new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            // A valid session on an expired account logs out and skips the private
                            // server import.
                            if (ApiHelper.isAccountExpired(response.headers())) {
                                LogoutHelper.logout(context, true, false);
                                return;
                            }
                            importPrivateServers(response, context);
                            return;
                        }

                        Log.e(TAG, "User is not authenticated. Logout.");
                        //log out if authentication has failed.
                        LogoutHelper.logout(context, ApiHelper.isAccountExpired(response.headers()), false);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // A network failure leaves the user logged in until a later check succeeds
                        // or is rejected.
                        Log.e(TAG, "Failure to check status of authentication");
                    }
                });
    }
}
