package com.bravetro.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.velrolio.sdk.AdConversionTracker;
import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.Proto;
import com.velrolio.sdk.VpnLaunchHelper;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnStatus;
import com.velrolio.sdk.callbacks.VpnStateListener;
import com.velrolio.sdk.status.OpenVpnStatusCallback;
import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.ServerInfo;
import com.bravetro.android.fragments.ConnectedFragment;
import com.bravetro.android.fragments.ConnectingFragment;
import com.bravetro.android.fragments.MainFragment;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.AppUtils;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.ImageLoader;
import com.bravetro.android.utils.LogExporter;
import com.bravetro.android.utils.MajorVersionChecker;
import com.bravetro.android.utils.SaveState;
import com.bravetro.android.utils.StateSaver;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.bravetro.android.utils.Watchdog;
import com.bravetro.android.utils.ZipUtils;
import com.webroot.mobile.wifisecurity.R;

import de.hdodenhof.circleimageview.CircleImageView;

import tutorial.ui.view.guide.NavigationTutorial;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The workhorse activity for everything VPN and OVPN related
 */
public abstract class BaseVpnActivity extends DrawerActivity {

    /**
     * Log tag shared with MainHandler, which logs under this activity's name.
     */
    public static final String TAG = BaseVpnActivity.class.getSimpleName();
    ImageLoader mapLoader;

    /**
     * Connection to the bound VPN service
     */
    private ServiceConnection serviceConnection;
    private MainHandler handler;
    private Watchdog watchdog;

    public VPNState vpnState;

    @SaveState
    private boolean reconnectPending;
    @SaveState
    private volatile boolean disconnecting;

    /**
     * The vpn callback interface for OpenVPN
     */
    private OpenVpnStatusCallback vpnCallback = new OpenVpnStatusCallback.Stub() {

        /**
         * The OpenVPN on status update callback
         * @param level: vpn status level
         * @param state: vpn status state
         * @param localIP: localIP
         * @param remoteIP: remote IP
         * @throws RemoteException
         */
        @Override
        public void onStatusUpdate(String level, String state, String localIP, String remoteIP) throws RemoteException {
            Message.obtain(handler, 1, state + "|" + localIP).sendToTarget();
        }
    };

    /**
     * Requests the VPN permission if it is not granted yet, otherwise shows the
     * tutorial if needed. Displays "no vpn support" error message if the permission
     * screen can't be opened
     */
    private void askVpnPermission() {
        Log.d(TAG, "Asking for VPN permission");
        Intent intent = null;
        try {
            // Returns null when the permission is already granted. A failure here is treated the
            // same way, so the tutorial branch below runs.
            intent = VpnService.prepare(getApplicationContext());
        } catch (Exception exception) {
            Log.e(getClass().getSimpleName(), "Error preparing vpn service\n", exception);

            //No vpn support :(
            intent = null;
        }

        if (intent != null) {
            AnalyticsLogger.logEvent(this, "vpn_perm_begin", null);
            VpnStatus.updateState("USER_VPN_PERMISSION", "",
                    R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

            //We don't have the permission --  Have the user accept it
            try {
                // Request code 1000 is matched in onActivityResult, which logs the outcome and
                // then shows the tutorial.
                startActivityForResult(intent, 1000);
            } catch (ActivityNotFoundException e) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            Log.d(TAG, "We have the permission already");
            showTutorialIfNeeded();
        }
    }

    /**
     * Returns whether the connection process is cancelled or not
     * @return true if cancelled
     */
    protected static boolean isConnectionCancelled() {
        // Defaults to false when the flag has never been written.
        return Application.preferences.getBoolean("cancelled_connection", false);
    }

    /**
     * Saves the last protocol that was used for the vpn connection the user tried
     * @param protocol
     */
    public static void saveLatestProtocol(int protocol) {
        final SharedPreferences.Editor editor = Application.preferences.edit();
        editor.putInt("latest_connected_protocol", protocol);
        // commit() writes synchronously, so a read straight after sees the new value; it blocks
        // the calling thread until the write ends.
        editor.commit();
    }

    /**
     * Sets the connection to cancelled or not
     * @param isCancelled
     */
    public static void setConnectionCancelled(boolean isCancelled) {
        final SharedPreferences.Editor editor = Application.preferences.edit();
        editor.putBoolean("cancelled_connection", isCancelled);
        editor.commit();
    }

    /**
     * Shows the tutorial if it hasn't been seen yet
     */
    private void showTutorialIfNeeded() {
        // getPreferences() is a file private to this activity class, separate from
        // Application.preferences, so the tutorial flag is not shared with other activities.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (MajorVersionChecker.isMajorVersionUpgraded(this, preferences)) {
            // reset the tutorial state so it is displayed below
            preferences.edit().putBoolean("hasSeenTutorial", false).commit();
        }
        if (!preferences.getBoolean("hasSeenTutorial", false)) {
            AnalyticsLogger.logEvent(this, "tutorial_begin", null);
            new NavigationTutorial(this).show();
        }
    }

    /**
     * Zips the log files and offers to send them by e-mail
     * @return true if the e-mail chooser was started
     */
    private boolean sendLogs() {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, R.string.external_storage_is_not_mounted, Toast.LENGTH_LONG).show();
            return false;
        }

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Toast.makeText(this, R.string.external_storage_is_read_only, Toast.LENGTH_LONG).show();
            return false;
        }

        // Zip logfiles
        String compressedFilePath = getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + "acme_logs.zip";
        // The archive goes to the app-specific downloads directory, which needs no storage
        // permission.
        ZipUtils.zipFile(Application.logDir, compressedFilePath);

        // Send email
        final Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "", null));
        email.putExtra(Intent.EXTRA_SUBJECT, "Acme for Android - log files");
        // Other apps read the archive through the app's file provider, with a read grant.
        Uri logs = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(compressedFilePath));
        email.putExtra(Intent.EXTRA_STREAM, logs);
        email.setClipData(ClipData.newRawUri(null, logs));
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(email, "Send Acme log files..."));

        return true;
    }

    /**
     * Displays / show the current VPN UI state
     * @param vpnState
     * @param connectedSince
     */
    private void showFragmentForState(VPNState vpnState, long connectedSince) {
        FragmentManager fragmentManager = getFragmentManager();

        Fragment requiredFragment = null;
        // A pending reconnect turns this Disconnected update into a new connect; connect() clears
        // the flag, so this happens once per drawer selection.
        if (vpnState == VPNState.Disconnected) {
            if (reconnectPending) {
                //If we were disconnected then this is called after the reconnect attempt
                connect("location_menu");
                return;
            }
            requiredFragment = new MainFragment();
            VpnConnectionUtils.cancelServiceNotification(getBaseContext());
        } else if (vpnState == VPNState.Connecting) {

            // Replace only when a different fragment is shown, so repeated Connecting updates
            // don't recreate it or replay the fade.
            if (!(fragmentManager.findFragmentById(R.id.fragment_container) instanceof ConnectingFragment)) {
                requiredFragment = new ConnectingFragment();
            }
        } else if (vpnState == VPNState.Connected &&
                !(fragmentManager.findFragmentById(R.id.fragment_container) instanceof ConnectedFragment)) {

            // The fragment is built with the helper's connect timestamp rather than the current
            // time.
            requiredFragment = ConnectedFragment.markConnectedSince(connectedSince);
        } else if (vpnState == VPNState.ConnectionError) {

            // We show the MainFragment because at this point we no longer have a
            // ConnectedFragment. Therefore MainFragment is a better default,
            //  than ConnectedFragment.
            requiredFragment = new MainFragment();
        }

        if (requiredFragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                    .replace(R.id.fragment_container, requiredFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Whether the expired flag is set
     * @return true if expired. false otherwise
     */
    @Override
    public boolean isToolbarDrawerEnabled() {
        // True means the account is expired; onStart skips all automatic connect and disconnect
        // logic in that case.
        return Application.preferences.getBoolean("expired", false);
    }

    @Override
    protected void onSettingsDrawerClosed(boolean navItemSelected) {
        rightDrawerList.collapseGroup(DrawerActivity.NavDrawerItemId.PROTOCOL.getDrawerGroupPosition());
    }

    /**
     * Called when the location drawer is closed. Connects to the selected location,
     * disconnecting first if required
     *
     * @param navItemSelected true if user selected an item
     */
    @Override
    protected void onLocationDrawerClosed(boolean navItemSelected) {
        if (navItemSelected) {

            // Disconnect from server if already connected
            if (vpnState != VPNState.Disconnected) {
                // Connect is deferred until the Disconnected update arrives, where
                // reconnectPending triggers it (showFragmentForState for IKEv2, MainHandler for
                // OpenVPN).
                reconnectPending = true;
                disconnect();
            } else {
                // Connect to selected server
                connect("location_menu");
            }
        }
    }


    @Override
    protected void onToolbarNavigationClicked() {
        // Close the drawers
        drawerLayout.closeDrawers();
    }

    /**
     * Selects the protocol and binds the VPN service
     */
    public void connectVpn() {
        // Values other than 0, 1 or 2 leave the helper's current protocol unchanged.
        final int protocol = AppSettings.getSelectedProtocol();
        // 0: default protocol, 1: IKEv2, 2: OpenVPN
        switch (protocol) {
            case 0:
                int defaultProtocol = AppSettings.getDefaultProtocol();
                // Only a default of 1 maps to IKEv2; any other default falls back to OpenVPN.
                VpnLaunchHelper.getInstance().setProto(defaultProtocol == 1?Proto.IKEv2:Proto.OpenVPN);
                break;
            case 1:
                VpnLaunchHelper.getInstance().setProto(Proto.IKEv2);
                break;
            case 2:
                VpnLaunchHelper.getInstance().setProto(Proto.OpenVPN);
                break;
        }
        // Bound on every onStart and unbound in onStop; the returned connection is kept for that
        // unbind.
        serviceConnection = VpnLaunchHelper.getInstance().bindVpnService(this, new VpnStateListener() {
            @Override
            public void onStateChanged(VPNState state) {
                Log.w(TAG, "vpnState = " + state);

                // The subclass hook runs before the vpnState field is updated, so the field still
                // holds the previous state at this point.
                onVpnStateChanged(state);
                switch (state){
                    case Connected:
                        VpnProfile selectedProfile = ProfileManager.getInstance(BaseVpnActivity.this).getSelectedProfile();
                        Bundle extras = new Bundle();
                        String vpnName = selectedProfile.getName();
                        extras.putString("vpn_location", vpnName);
                        AnalyticsLogger.logEvent(BaseVpnActivity.this, "connect_success", extras);
                        break;
                    case ConnectionError:
                        VpnProfile failedProfile = ProfileManager.getInstance(BaseVpnActivity.this).getSelectedProfile();
                        Bundle errorExtras = new Bundle();
                        String failedVpnName = failedProfile.getName();
                        errorExtras.putString("vpn_location", failedVpnName);
                        AnalyticsLogger.logEvent(BaseVpnActivity.this, "connect_error", errorExtras);
                        break;
                }

                // Stop the NullVPN in case it is still active
                if (vpnState == VPNState.Connecting && state == VPNState.Disconnected) {
                    Log.d(TAG, "Disconnected VPN: stopping nullvpn just in case it was still active");
                    VpnConnectionUtils.stopNullVpn(getApplicationContext());
                } else if (state == VPNState.ConnectionError) {
                    Log.d(TAG, "Disconnected VPN on error: stopping nullvpn");
                    VpnConnectionUtils.stopNullVpn(getApplicationContext());
                }

                switch (VpnLaunchHelper.getInstance().getProto()) {
                    case OpenVPN:
                        switch (state) {
                            case OpenVPN_ConnectionErrorNeedRestart:
                                VpnConnectionUtils.showNotification(BaseVpnActivity.this, BaseVpnActivity.this.getString(R.string.vpn_failed_to_load), BaseVpnActivity.this.getString(R.string.please_restart_your_device_to_fix), VpnConnectionUtils.serviceNotificationId, MainActivity.class, "notification_service");
                                break;
                        }

                        vpnState = state;
                        // If a disconnect was requested while the tunnel kept reporting progress,
                        // disconnect again and clear the flag instead of updating the UI.
                        if (disconnecting && state != VPNState.Disconnected) {
                            VpnLaunchHelper.getInstance().disconnect();
                            disconnecting = false;
                            Bundle disconnectExtras = new Bundle();
                            disconnectExtras.putString("time_connected", AppUtils.formatDuration((int) (VpnLaunchHelper.getInstance().getElapsedTime() / 1000L)));
                            AnalyticsLogger.logEvent(BaseVpnActivity.this, "disconnect_success", disconnectExtras);
                        } else {
                            // Routed through MainHandler, which drops the update while the
                            // activity is paused.
                            handler.obtainMessage(1, vpnState).sendToTarget();
                        }
                        break;

                    case IKEv2:
                        vpnState = state;
                        // IKEv2 updates the UI directly, so it is not dropped while paused and
                        // never records the latest protocol.
                        showFragmentForState(vpnState, VpnLaunchHelper.getInstance().getConnectedAt());
                        break;
                }
            }
        });
    }

    /**
     * Opens the settings navigation drawer
     */
    public void openNavDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Should the app initiate a vpn connection
     * @return true if should otherwise false
     */
    protected boolean shouldConnect() {
        return true;
    }

    public void connect(String connectedFrom) {
        // Subclasses can veto; the default always allows it.
        if (!shouldConnect()) return;

        final SharedPreferences.Editor editor = Application.preferences.edit();
        // Marks the user's last action as connect; onCreate and onStart read it to pick the first
        // fragment and to auto-reconnect.
        editor.putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, true);
        editor.apply();

        // Cleared first so a later Disconnected update does not start another reconnect.
        reconnectPending = false;

        // Update preferences
        setConnectionCancelled(false);
        disconnecting = false;
        // Set while a user-started connection is in progress; disconnect() clears it again.
        ConnectivityChangeReceiver.suppressReconnect = true;

        VpnProfile profile = ProfileManager.getInstance(this).getSelectedProfile();
        if (profile == null) {
            //Should not happen
            Toast.makeText(this, "sel p null", Toast.LENGTH_SHORT).show();
            editor.putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false).apply();
            return;
        }

        // Both hooks run before the profile check, so they fire even for a profile that fails it.
        onProfileLoaded(profile);
        onProfileSelected(profile);

        final int profileCheckResult = profile.checkProfile(this);
        // Any result other than no_error_found stops here without feedback.
        if (profileCheckResult != R.string.no_error_found) {
            return;
        }

        Intent intent = VpnService.prepare(this);

        Intent startVpnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("source", connectedFrom);
        startVpnIntent.putExtras(bundle);

        if (intent != null) {
            VpnStatus.updateState("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

            try {
                startActivityForResult(intent, 70, bundle);
            } catch (ActivityNotFoundException e) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Permission is already granted, so the result path is called directly with request 70
            // and RESULT_OK, sharing one code path with the dialog case.
            onActivityResult(70, Activity.RESULT_OK, startVpnIntent);
        }
    }

    public void disconnect() {
        disconnecting = true;
        VpnLaunchHelper.getInstance().disconnect();

        Bundle extras = new Bundle();
        // Elapsed time is in milliseconds and is cut to whole seconds, e.g. 90500 ms gives 90.
        extras.putString("time_connected", AppUtils.formatDuration((int) (VpnLaunchHelper.getInstance().getElapsedTime() / 1000L)));
        AnalyticsLogger.logEvent(this, "disconnect_success", extras);

        ConnectivityChangeReceiver.suppressReconnect = false;
    }

    @Override
    protected ArrayList<ServerInfo> createRightDrawerItems() {
        // Subclasses supply the right drawer items.
        return null;
    }

    /**
     * Override this method in your activity and create new actions based on which item was selected
     *
     * @param navItem non-null item selected by user
     */
    protected void handleNavItem(ServerInfo navItem) {
        // Index 101 is handled before NavDrawerItemId.fromInt, so it never reaches the switch.
        if (navItem.getIndex() == 101) {
            sendLogs();
            return;
        }
        final NavDrawerItemId navItemId = NavDrawerItemId.fromInt(navItem.getIndex());
        switch (navItemId) {
            case LOCATIONS:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case FREE_VPN:
                AnalyticsLogger.logEvent(this, "settings_refer_clck", null);
                onFreeVpnSelected();
                break;

            case BUY_PLAN:
                AnalyticsLogger.logEvent(this, "settings_upgrade_clck", null);
                onBuyPlanSelected(); // Listened in the Activity
                break;

            case OPEN_TICKET:
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email), null));
                startActivity(intent);
                break;

            case SEND_LOGS:
                // Unlike index 101, this exports the logs locally and reports the result with a
                // toast.
                if (LogExporter.exportLogs()) {
                    Toast.makeText(this, R.string.saved_logfile_to_sd, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_saveng_logfile, Toast.LENGTH_LONG).show();
                }
                break;

            case LOGOUT:
                AnalyticsLogger.logEvent(this, "settings_signout", null);
                onLogoutSelected(this);
                break;
        }
    }

    /**
     * Allows subclasses to override this action when free vpn is selected
     */
    protected void onFreeVpnSelected() {
    }

    /**
     * Allows subclasses to override this action when Buy Plan action is selected
     */
    protected void onBuyPlanSelected() {

    }

    /**
     * Allows subclasses to override this action when Logout action is selected
     */
    protected void onLogoutSelected(Activity activity) {
    }

    /**
     * Opens locations drawer
     */
    public void openLocations() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void readExpiredExtra() {
        //Let's check if the activity was started with the expired boolean set
        if (this.getIntent() != null && this.getIntent().hasExtra("expired")) {
            // Only written when the extra is present, so a launch without it keeps the stored
            // expired value.
            final boolean expiredProfile = this.getIntent().getBooleanExtra("expired", false);

            //Let's save the expired boolean as a shared preference
            Application.preferences.edit().putBoolean("expired", expiredProfile).apply();
        }
    }

    /**
     * For subclasses to take action after a profile has been loaded
     *
     * @param selectedProfile - the profile that was loaded
     */
    public void onProfileLoaded(VpnProfile selectedProfile) {
    }

    /**
     * For subclasses to take action after a profile has been selected
     *
     * @param selectedProfile - the profile that was selected
     */
    public void onProfileSelected(VpnProfile selectedProfile) {
    }

    /**
     * unbinds the Vpn Service
     */
    public void unbindVpnService() {
        // Null until connectVpn has run at least once.
        if (serviceConnection != null) {
            VpnLaunchHelper.getInstance().unbindVpnService(this, serviceConnection);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            //After the VPN permission request we show the tutorial
            case 1000:
                final Bundle extras = new Bundle();
                extras.putBoolean("vpn_perm_given", resultCode == RESULT_OK);
                AnalyticsLogger.logEvent(this, "vpn_perm_completed", extras);
                showTutorialIfNeeded();
                break;

            case ChooseScreenLauncher.CHOOSE_PLAN_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The plan request succeeded: the expired state is lifted and the main screen
                    // is shown again.
                    drawerBusy = false;
                    // Clear the Shared Preference for expired state.
                    Application.preferences.edit().putBoolean("expired", false).apply();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, new MainFragment());
                    transaction.commit();
                }
                break;

            case 70:
                if (resultCode == RESULT_OK) {
                    // The grant from the system dialog arrives before onResume, so any live
                    // activity starts the connection.
                    if (!isFinishing()) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                                .replace(R.id.fragment_container, new ConnectingFragment(), "fragment_2")
                                .commit();

                        // connect() sets this flag just before reaching here.
                        if (Application.preferences.getBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false)) {
                            VpnConnectionUtils.startNullVpnIfInsecure(this);
                        }

                        // Start the connection
                        VpnConnectionUtils.connectVpn(this, "user_action");
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // User has cancelled the VPN connection.
                    VpnStatus.updateState("USER_VPN_PERMISSION_CANCELLED", "",
                            R.string.state_user_vpn_permission_cancelled,
                            VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                }
                break;

        }

    }

    @Override
    public void onBackPressed() {
        // super is never called, so back only closes open drawers and never finishes the activity.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdConversionTracker.reportConversion(this);
        setContentView(R.layout.activity_main);

        readExpiredExtra();

        CircleImageView flagImage = (CircleImageView) findViewById(R.id.countryFlagImageView);
        flagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        if (mapLoader == null) {
            mapLoader = new ImageLoader(this);
            mapLoader.setPlaceholderRes(R.drawable.map_general);
        }

        final VpnProfile selectedProfile = ProfileManager.getInstance(this).getSelectedProfile();
        if (selectedProfile != null) {
            // Selecting the profile again lets the profile manager refresh its selection with this
            // context.
            ProfileManager.getInstance(this).setSelectedProfile(this, selectedProfile);
            onProfileLoaded(selectedProfile);
        }

        rightDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ServerInfo navItem = rightDrawerItems.get(groupPosition);
                // Only groups without children act on a click; returning false keeps the default
                // expand and collapse behaviour.
                if (navItem.getItems().size() < 1)
                    handleNavItem(navItem);
                return false;
            }
        });

        // Restore the saved state on subsequent launches
        if (findViewById(R.id.fragment_container) != null && savedInstanceState != null) {
            try {
                StateSaver.restoreState(this, savedInstanceState);
            } catch (Exception e) {
                Log.e(TAG, "Failed to restore MainActivity state.", e);
            }

            return;
        }


        //Show ConnectedFragment if we were connected before and the network check passes,
        // otherwise show MainFragment
        boolean wasConnected = Application.preferences.getBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false);
        // ConnectedFragment is shown only if the last action was connect and a network is present.
        Fragment defaultFragment = (wasConnected && VpnConnectionUtils.isNetworkConnected(this))
                ? new ConnectedFragment() : new MainFragment();

        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, defaultFragment, "fragment_1").commit();

        //We instantly ask for VPN permission as every VPN action requires it
        askVpnPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Attaching null makes the weak reference empty, so MainHandler ignores state messages
        // until onResume.
        handler.attach(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.attach(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Persists the @SaveState fields; a failure is logged so saving never crashes the
            // activity.
            StateSaver.saveState(this, outState);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save MainActivity state.", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh handler is attached before binding, so the first state callbacks always find an
        // attached activity.
        handler = new MainHandler();
        handler.attach(this);

        connectVpn();

        boolean wasConnected = Application.preferences.getBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false);

        Log.d(TAG, "Expired: " + isToolbarDrawerEnabled());
        VpnConnectionUtils.setUserExpired(isToolbarDrawerEnabled());
        // Expired users get no automatic connect or disconnect.
        if (!isToolbarDrawerEnabled()) {
            if (wasConnected) {
                // if we were connected before then start it up automatically
                Log.d(TAG, "We used to be connected on startup!");
                VpnConnectionUtils.connectVpnIfInsecure(this, true, "reconnect");
            } else {
                Log.d(TAG, "We weren't connected before");
                // The last action was not connect and the Wi-Fi is secure, so any running tunnel
                // is stopped.
                if (VpnConnectionUtils.isWifiSecure(this)) {
                    disconnect();
                }
            }
        }

        // Setup the Watchdog and schedule it
        watchdog = new Watchdog();
        // A new Watchdog is scheduled on every onStart.
        watchdog.scheduleAlarm(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart via connectVpn.
        unbindVpnService();
    }

    /**
     * Gets called when the vpn state for the selected vpn profile
     * changes.
     *
     * @param state
     */
    protected void onVpnStateChanged(VPNState state) {
    }

    //---------------------------------------------
    // Inner classes
    //---------------------------------------------

    static class MainHandler extends Handler {
        /**
         * Static class with a weak reference, so queued messages don't keep a destroyed activity
         * alive.
         */
        WeakReference<BaseVpnActivity> activityRef = null;

        private static void replaceFragment(Activity activity, Fragment fragment) {
            replaceFragmentWithTag(activity, fragment, null);
        }

        private static void replaceFragmentWithTag(Activity activity, Fragment fragment, String tag) {
            // Ignored once the activity is finishing, because a commit then could fail.
            if (activity != null && !activity.isFinishing()) {
                if (fragment != null) {
                    activity.getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                            .replace(R.id.fragment_container, fragment, tag)
                            .commit();
                }
            }
        }

        private void attach(BaseVpnActivity activity) {
            activityRef = new WeakReference<BaseVpnActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(BaseVpnActivity.TAG, "handle message: " + msg);
            switch (msg.what) {
                case 1:
                    // what 1 carries a VPNState as its payload.
                    VPNState vpnState = (VPNState) msg.obj;

                    BaseVpnActivity activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {

                        if (vpnState == VPNState.Unknown || vpnState == VPNState.Disconnected) {

                            if (vpnState == VPNState.Disconnected && activity.reconnectPending) {

                                //If we were disconnected then this is called after the reconnect attempt
                                activity.connect("location_menu");
                            } else {
                                Fragment requiredFragment = null;
                                //if a connection was cancelled then we need to restore the default fragment here
                                if (isConnectionCancelled()) {
                                    requiredFragment = new MainFragment();
                                    VpnConnectionUtils.cancelServiceNotification(activity);
                                } else if (vpnState == VPNState.Disconnected) {
                                    requiredFragment = new MainFragment();
                                    VpnConnectionUtils.cancelServiceNotification(activity);
                                } else if(!(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectingFragment) &&
                                        vpnState == VPNState.Unknown) {

                                    requiredFragment = new ConnectingFragment();
                                    VpnConnectionUtils.cancelServiceNotification(activity);
                                }

                                if (requiredFragment != null) {
                                    replaceFragment(activity, requiredFragment);
                                }
                            }
                        } else {
                            //Connecting or connected. Nothing to do if the connection was
                            // cancelled.
                            if (vpnState == VPNState.Connected) {
                                // Connected over OpenVPN: remember the protocol
                                saveLatestProtocol(2);
                            }

                            if (isConnectionCancelled()) {
                                return;
                            }

                            if (vpnState == VPNState.Connecting && !(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectingFragment)) {
                                replaceFragment(activity, new ConnectingFragment());
                            }

                            if (vpnState == VPNState.Connected &&
                                    !(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectedFragment)) {

                                // Tagged fragment_3, next to fragment_1 (first screen) and
                                // fragment_2 (connecting after permission).
                                replaceFragmentWithTag(activity, ConnectedFragment.markConnectedSince(VpnLaunchHelper.getInstance().getConnectedAt()), "fragment_3");
                            }
                        }
                    }
                    break;
            }
        }
    }
}
