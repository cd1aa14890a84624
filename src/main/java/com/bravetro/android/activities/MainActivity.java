/*
 * Main VPN screen built on BaseVpnActivity: it fills the right drawer, shows the selected
 * location's name and map marker when a profile loads, and mirrors VPN state into the drawer
 * adapter. Before a connect, shouldConnect checks the web filtering preference against the
 * selected profile and sets the profile's alternate DNS use. Flags such as absent, trial and the
 * last connection action are kept in Application.preferences and are read or written here. Logout
 * asks for confirmation, then clears the stored token and remembered profile before handing off to
 * ApiHelper and LogoutHelper.
 */
package com.bravetro.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.ServerInfo;
import com.bravetro.android.account.AccountStore;
import com.bravetro.android.dialogs.MessageDialogFragment;
import com.bravetro.android.drawables.CutoutCircleDrawable;
import com.bravetro.android.utils.ApiHelper;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.CountryTranslator;
import com.bravetro.android.utils.ImageLoader;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.LogoutHelper;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.webroot.mobile.wifisecurity.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MainActivity extends BaseVpnActivity
{
    /**
     * Drawer entries in display order: a default-constructed ServerInfo first, then six
     * NavDrawerItemId entries ending with logout; reordering the adds reorders the drawer.
     */
    @Override
    protected ArrayList<ServerInfo> createRightDrawerItems()
    {
        ArrayList<ServerInfo> items = new ArrayList<>();

        items.add(new ServerInfo());
        items.add(NavDrawerItemId.WIFI_SECURITY.toDrawerItem());
        items.add(NavDrawerItemId.WEB_FILTERING.toDrawerItem());
        items.add(NavDrawerItemId.PROTOCOL.toDrawerItem());

        items.add(NavDrawerItemId.HELP.toDrawerItem());
        items.add(NavDrawerItemId.ACCOUNT_INFO.toDrawerItem());

        items.add(NavDrawerItemId.LOGOUT.toDrawerItem());

        return items;
    }

    /**
     * These view fields stay null until onCreate looks them up after super.onCreate;
     * updateTypefaces, run from onStart, relies on them being set.
     */
    private TextView connectToTextView;
    private TextView selectedLocationTextView;
    public TextView optimizedTopTextView;

    private void updateTypefaces()
    {
        connectToTextView.setTypeface(FontManager.titilliumBold);
        selectedLocationTextView.setTypeface(FontManager.titilliumBold);
        optimizedTopTextView.setTypeface(FontManager.titilliumRegular);
    }

    private void setupConnectingSpinner()
    {
        ImageView spinner = findViewById(R.id.connecting_spinner);
        spinner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // ArcShape(270f, 90f) starts at 270 degrees, the top of the circle since angles run
        // clockwise from three o'clock, and sweeps 90 degrees, a quarter arc.
        spinner.setImageDrawable(new CutoutCircleDrawable(new ArcShape(270f, 90f)));
    }

    /**
     * Returns false only when web filtering is on (the default) and the selected profile has no
     * alternate DNS, after showing an error dialog; otherwise it syncs the profile's alternate DNS
     * use to the preference and returns true.
     */
    @Override
    protected boolean shouldConnect()
    {
        // Without a selected profile there is nothing to check here; connect() reports it.
        if (ProfileManager.getInstance(this).getSelectedProfile() == null) return true;

        if (Application.preferences.getBoolean("WEB_FILTERING", true))
        {
            if (ProfileManager.getInstance(this)
                    .getSelectedProfile().mAlternateDns == null) {
                final MessageDialogFragment dialog =
                        MessageDialogFragment.createFromResources(this,
                                R.string.connection_error,
                                R.string.location_does_not_support_web_filtering)
                                .setButtonText(getString(R.string.ok));
                // The button only dismisses the dialog; no connect is retried.
                dialog.setButtonListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.show(getFragmentManager(), "showMessage");
                return false;
            }
        }

        // For example, filtering on with mAlternateDns set gives setUseAlternateDns(true), while
        // filtering off gives false whatever the profile holds.
        if (Application.preferences.getBoolean("WEB_FILTERING", true)) {
            ProfileManager.getInstance(this)
                    .getSelectedProfile().setUseAlternateDns(true);
        }
        else{
            ProfileManager.getInstance(this)
                    .getSelectedProfile().setUseAlternateDns(false);
        }

        return true;
    }

    @Override
    public void onLogoutSelected(final Activity activity)
    {
        // super runs first, then the confirmation dialog is built and shown; answering no only
        // dismisses it and keeps the session.
        super.onLogoutSelected(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure_unsecured).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();

                // The stored token and remembered profile are cleared before ApiHelper.logOut and
                // LogoutHelper.logout run.
                AppSettings.setJwt("", true);

                // Only the lastSelectedProfile key is removed from the default shared preferences;
                // apply writes the change asynchronously.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                        .edit()
                        .remove("lastSelectedProfile")
                        .apply();

                ApiHelper.logOut(MainActivity.this, false);

                // drawerBusy comes from the base class and is passed through unchanged.
                LogoutHelper.logout(MainActivity.this, drawerBusy, false);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public void readExpiredExtra()
    {
        super.readExpiredExtra();

        if(getIntent() != null)
        {
            // The preference is written only when the extra is present, so an intent without it
            // keeps the stored absent value that isAbsent reads.
            if(getIntent().hasExtra("absent"))
            {
                boolean absent = getIntent().getBooleanExtra("absent", false);
                Application.preferences.edit().putBoolean("absent", absent).apply();
            }
        }
    }

    @Override
    public void onProfileSelected(VpnProfile profile)
    {
        // Stamps the stored username onto the profile; nothing else happens on selection.
        profile.mUsername = AppSettings.getUsername();
    }

    @Override
    public void onProfileLoaded(VpnProfile profile)
    {

        View anchor = findViewById(R.id.main_country_flag_anchor);
        CircleImageView flagImage = findViewById(R.id.countryFlagImageView);
        TextView selectedLocationTextView = findViewById(R.id.selectedLocationTextView);

        // Automatic profiles show a fixed label; all others show their name passed through
        // CountryTranslator.
        if (profile.isAutomatic) {
            selectedLocationTextView.setText(R.string.automatic);
        } else {
            selectedLocationTextView.setText(CountryTranslator.getInstance(this).translate(profile.getName()));
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) anchor.getLayoutParams();
        // Bias places the marker anchor within its parent as a fraction from 0 to 1, and a missing
        // map URL or coordinate centres it at 0.5. For example, px 0.25 and py 0.7 with a URL give
        // a horizontal bias of 0.25 and a vertical bias of 0.7.
        params.verticalBias = profile.mMapImageUrl == null || profile.mMapImagePy == null ? 0.5f : profile.mMapImagePy;
        params.horizontalBias = profile.mMapImageUrl == null || profile.mMapImagePx == null ? 0.5f : profile.mMapImagePx;
        anchor.setLayoutParams(params);

        String mapImageUrl = profile.mMapImageUrl;
        // A null URL falls back to the bundled automatic icon; either way the image is made
        // visible.
        if (mapImageUrl != null) {
            ImageLoader.load(mapImageUrl, flagImage);
        } else {
            flagImage.setImageResource(R.drawable.webroot_automatic_icon);
        }
        flagImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onVpnStateChanged(final VPNState state)
    {
        // Posts the update to the UI thread, so the adapter is changed there whatever thread
        // reports the state.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                rightDrawerAdapter.setVpnState(state);
            }
        });
    }

    public void resetConnection(boolean isDisconnectCancelled) {

        // Returns early while the cancelled flag is set, so nothing is cleared in that case.
        if (isConnectionCancelled()) {
            Log.d(TAG, "Cancelled connection!");
            return;
        }
        SharedPreferences.Editor editor = Application.preferences.edit();
        // Clearing the last-connected flag means DispatchBaseActivity.onStart no longer routes
        // straight to MainActivity on that basis.
        editor.putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false);
        editor.apply();

        ConnectivityChangeReceiver.suppressReconnect = false;

        // The cancelled flag holds the caller's value only while disconnectVpn runs and is reset
        // to false afterwards.
        setConnectionCancelled(isDisconnectCancelled);
        VpnConnectionUtils.disconnectVpn(this);
        setConnectionCancelled(false);
    }

    public boolean isAbsent()
    {
        return Application.preferences.getBoolean("absent", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The account refresh runs before super.onCreate; onStart repeats it on every start.
        AccountStore.getInstance(this).updateUser(this, AppSettings.getUsername());

        super.onCreate(savedInstanceState);

        connectToTextView = findViewById(R.id.connectToTextView);
        selectedLocationTextView = findViewById(R.id.selectedLocationTextView);
        optimizedTopTextView = findViewById(R.id.optimizedTopTextView);

        // vpnState is reset to Disconnected on each creation.
        vpnState = VPNState.Disconnected;

        setupConnectingSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView customConfigText = findViewById(R.id.custom_config_text);
        AppSettings.ApiConfigType apiConfigType = AppSettings.getApiConfigType();
        // Shows a banner naming QA or custom endpoints; any other config type, PROD included,
        // hides it.
        if (apiConfigType == AppSettings.ApiConfigType.QA) {
            customConfigText.setText("QA endpoints");
            customConfigText.setVisibility(View.VISIBLE);
        } else if (apiConfigType == AppSettings.ApiConfigType.CUSTOM) {
            customConfigText.setText("Custom endpoints");
            customConfigText.setVisibility(View.VISIBLE);
        } else {
            customConfigText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "MainActivity: onStart()");

        AccountStore.getInstance(this).updateUser(this, AppSettings.getUsername());

        super.onStart();

        // Typefaces are reapplied after super.onStart on every start, which needs the views found
        // in onCreate.
        updateTypefaces();
    }

    public boolean isTrial()
    {
        return Application.preferences.getBoolean("trial", false);
    }

    /**
     * Call this after the drawer data changes so the adapter redraws its rows.
     */
    public void notifyDrawerChanged()
    {
        rightDrawerAdapter.notifyDataSetChanged();
    }
}
