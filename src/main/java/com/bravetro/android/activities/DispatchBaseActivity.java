/*
 * Shared launch logic for dispatch screens: onCreate logs the screen size class and density, and
 * finishes at once when the intent only brought an existing task to the front. onStart then reads
 * stored flags from Application.preferences and routes the user down one of three paths: first-run
 * onboarding, MainActivity, or the subclass hooks. Subclasses supply showLoadingScreen,
 * isSetupComplete and onDispatchReady, and may override onSignupInProgress. The base class calls
 * these hooks only from onStart. onResume turns on automated usage reporting before the platform
 * resume runs.
 */
package com.bravetro.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.velrolio.sdk.VpnLaunchHelper;
import com.bravetro.android.Application;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.webroot.mobile.wifisecurity.R;

public abstract class DispatchBaseActivity extends BaseActivity
{
    public static final String TAG = DispatchActivity.class.getSimpleName();

    /**
     * Logs the screen size bucket by masking Configuration.screenLayout with
     * SCREENLAYOUT_SIZE_MASK and comparing the result with each size constant in turn; an
     * unmatched value, such as the undefined size, logs "other".
     */
    private void logScreenSize()
    {
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            Log.i("Screen size", "xlarge");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            Log.i("Screen size", "large");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            Log.i("Screen size", "normal");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            Log.i("Screen size", "small");
        } else
        {
            Log.i("Screen size", "other");
        }

        // Configuration.densityDpi exists only from API 17 (JELLY_BEAN_MR1), so older devices skip
        // the density line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            Log.i("Screen size", "density = " + getResources().getConfiguration().densityDpi);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registers DispatchActivity with VpnLaunchHelper's shared instance on every creation,
        // before the possible early finish below.
        VpnLaunchHelper.getInstance().setServiceClass(DispatchActivity.class);

        logScreenSize();

        // finish() does not return from this method, so this check is kept last; a finish inside
        // onCreate makes the system go straight to onDestroy without calling onStart or onResume.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            // Finish when only brought to the front of an existing task
            finish();
        }
    }

    @Override
    public void onResume()
    {
        // Reporting is enabled with the application context before super.onResume, so it is
        // repeated on every resume.
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(
                getApplicationContext(), "YOUR_CONVERSION_ID");

        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        /* Pick the screen to show: onboarding on the first run, MainActivity for a
         * logged-in user when the connection state allows it, otherwise the signup
         * or dispatch flow handled by the subclass.
         */

        final SharedPreferences preferences = Application.preferences;
        // isFirstRun defaults to true, so a missing key counts as a first run.
        boolean isFirstRun = preferences.getBoolean("isFirstRun", true);
        // True when the connectivity receiver last recorded a connect action;
        // MainActivity.resetConnection writes it back to false.
        boolean vpnConnected = preferences.getBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false);

        // Defaults to true, so when the key is absent the Wi-Fi condition of the MainActivity
        // branch cannot hold.
        boolean autoEnableWifiSecure = Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", true);
        boolean isLoggedIn = Application.isLoggedIn();

        if (isFirstRun)
        {
            // The flag is cleared with commit(), a synchronous write, before the onboarding screen
            // shows, so the next onStart takes another branch even if the process stops right
            // after.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstRun", false);
            editor.commit();

            showLoadingScreen();

            getWindow().setBackgroundDrawableResource(R.drawable.activity_dispatch_bg);

            AnalyticsLogger.logEvent(DispatchBaseActivity.this, "onboarding_begin", null);
        } else if ((vpnConnected || (!VpnConnectionUtils.isWifiSecure(DispatchBaseActivity.this) && !autoEnableWifiSecure)) && isLoggedIn)
        {
            // Reached only when logged in and either a VPN connection was last recorded or Wi-Fi
            // is not secure with auto-enable off. For example, logged in, not connected and Wi-Fi
            // secure falls through to the else branch. This activity then finishes, so back does
            // not return to it.
            startActivity(new Intent(DispatchBaseActivity.this, MainActivity.class));
            finish();
        } else
        {
            // A signup marked as in progress takes priority over the setup check; the default
            // onSignupInProgress does nothing.
            if (preferences.getBoolean("ft_signup_in_progress", false))
            {
                onSignupInProgress();
            } else
            {
                if (isSetupComplete())
                {
                    // A failure to draw the loading screen is only logged, so onDispatchReady
                    // still runs.
                    try
                    {
                        showLoadingScreen();
                    } catch (Exception e)
                    {
                        Log.e(TAG, "Couldn't update GUI: " + e.toString());
                    }

                    onDispatchReady();
                } else
                {
                    // When setup is not complete, only the loading screen is shown and no other
                    // hook runs.
                    showLoadingScreen();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    protected abstract void showLoadingScreen();

    protected abstract boolean isSetupComplete();

    protected void onSignupInProgress()
    {
    }

    public abstract void onDispatchReady();
}
