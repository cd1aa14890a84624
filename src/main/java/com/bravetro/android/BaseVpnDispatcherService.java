/*
 * Runs VPN commands sent in the vpn_command intent extra: 1 connects, 2 disconnects, 3 starts the
 * NullVPN service and 4 stops it. On Android O and later it enters the foreground with a
 * notification when it is created and on each command. A connect needs a session token, sets the
 * protocol from the stored choice, asks the subclass for credentials, binds to the SDK's VPN
 * service for state changes and then starts the profile selected in ProfileManager. The binding
 * stays in serviceConnection until the next connect or until the service is destroyed.
 */
package com.bravetro.android;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.velrolio.sdk.NullVPNService;
import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.Proto;
import com.velrolio.sdk.VpnLaunchHelper;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.callbacks.VpnStateListener;
import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.activities.BaseVpnActivity;
import com.bravetro.android.activities.DispatchActivity;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.AppUtils;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.LogoutHelper;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.webroot.mobile.wifisecurity.R;

public class BaseVpnDispatcherService extends Service
{
	/**
	 * Binding from the latest connect command; null until a connect reaches the bind step.
	 */
	private ServiceConnection serviceConnection;

	private void startNullVpn(String excludeCommand)
	{
		Log.e("VpnDispatchereService", "connectNull()");

		final Intent nullVpnIntent = new Intent(getBaseContext(), NullVPNService.class);
		nullVpnIntent.putExtra(NullVPNService.excludeCommandExtra, excludeCommand);

		startService(nullVpnIntent);
	}

	private void stopNullVpn()
	{
		Intent stopNullVpnIntent = new Intent(getBaseContext(), NullVPNService.class);
		stopService(stopNullVpnIntent);
	}

	public static void setVpnConnectionTrigger(int trigger)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putInt("vpn_connection_trigger", trigger);
		editor.commit();
	}

	private void showForegroundNotification()
	{
		// Only from Android O on, where a service started in the background must enter the
		// foreground soon after it starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Notification notification = VpnConnectionUtils.buildNotification(this, getString(R.string.vpn_is_active), getString(R.string.you_are_now_protected), null, "notification_bgwork");
			startForeground(VpnConnectionUtils.serviceNotificationId, notification);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		VpnLaunchHelper.getInstance().setServiceClass(DispatchActivity.class);

		showForegroundNotification();
	}

	@Override
	public void onDestroy()
	{
		if (serviceConnection != null)
		{
			VpnLaunchHelper.getInstance().unbindVpnService(this, serviceConnection);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		showForegroundNotification();

		// A missing extra reads as 0, which matches no branch and just returns
		// START_REDELIVER_INTENT.
		int command = intent.getIntExtra("vpn_command", 0);

		if (command == 1)
		{
			// Without a session token the connect is dropped and is not redelivered if the process
			// is killed.
			if (AppSettings.getSessionToken() == null)
			{
				return START_NOT_STICKY;
			}

			Log.e("VpnDispatcherService", "Starting NullVPN to run while connecting");
			VpnConnectionUtils.startNullVpnIfInsecure(this);

			BaseVpnActivity.setConnectionCancelled(false);

			// Must run before applyCredentialsAndStart below; the subclass supplies the username
			// and password here.
			applyCredentials();
			// A stored 0 resolves through the server config: default 1 gives IKEv2, anything else
			// OpenVPN. A stored value outside 0 to 2 leaves the SDK protocol as it was.
			switch (AppSettings.getSelectedProtocol())
			{
				case 0:
					VpnLaunchHelper.getInstance().setProto(AppSettings.getDefaultProtocol() == 1 ? Proto.IKEv2 : Proto.OpenVPN);
					break;
				case 1:
					VpnLaunchHelper.getInstance().setProto(Proto.IKEv2);
					break;
				case 2:
					VpnLaunchHelper.getInstance().setProto(Proto.OpenVPN);
					break;
			}

			/*
			 * Bind to the SDK's VPN service and report state changes. The binding of an earlier
			 * connect command goes first.
			 */
			if (serviceConnection != null)
			{
				VpnLaunchHelper.getInstance().unbindVpnService(this, serviceConnection);
			}
			serviceConnection = VpnLaunchHelper.getInstance().bindVpnService(this, new VpnStateListener()
			{
				@Override
				public void onStateChanged(VPNState vpnState)
				{
					Log.w("VpnDispatcherService", "vpnState = " + vpnState);

					// Analytics record the selected profile's name for each connect that ends in
					// Connected or ConnectionError.
					switch (vpnState)
					{
						case Connected:
							VpnProfile vpnProfile = ProfileManager.getInstance(BaseVpnDispatcherService.this).getSelectedProfile();
							Bundle connectSuccess = new Bundle();
							connectSuccess.putString("vpn_location", vpnProfile.getName());
							AnalyticsLogger.logEvent(BaseVpnDispatcherService.this, "connect_success", connectSuccess);
							break;
						case ConnectionError:
							vpnProfile = ProfileManager.getInstance(BaseVpnDispatcherService.this).getSelectedProfile();
							Bundle connectError = new Bundle();
							connectError.putString("vpn_location", vpnProfile.getName());
							AnalyticsLogger.logEvent(BaseVpnDispatcherService.this, "connect_error", connectError);
					}

					// A separate switch, so the restart notification does not depend on the
					// analytics cases above.
					switch (vpnState)
					{
						case OpenVPN_ConnectionErrorNeedRestart:
							VpnConnectionUtils.showNotification(BaseVpnDispatcherService.this, getString(R.string.vpn_failed_to_load), getString(R.string.please_restart_your_device_to_fix), VpnConnectionUtils.serviceNotificationId, MainActivity.class, "notification_service");
							break;
					}
				}
			});

			/*
			 * Apply creds, start service.
			 */
			if (ProfileManager.getInstance(this).getProfiles().size() == 0)
			{
				// With no profiles nothing can be started, so the user is logged out; the state
				// binding made above stays in place.
				LogoutHelper.logout(this, false, false);
				return START_NOT_STICKY;
			}

			VpnProfile vpnProfile = ProfileManager.getInstance(this).getSelectedProfile();

			Bundle bundle = new Bundle();
			bundle.putString("vpn_location", vpnProfile.getName());

			// The source extra is optional and is added to the event only when present.
			if (intent.getExtras() != null && intent.getExtras().getString("source") != null)
			{
				bundle.putString("vpn_connect_source", intent.getExtras().getString("source"));
			}

			AnalyticsLogger.logEvent(this, "connect_started", bundle);

			VpnLaunchHelper.getInstance().applyCredentialsAndStart(this);
		}
		else if (command == 2) // Disconnect
		{
			VpnConnectionUtils.stopNullVpn(getApplicationContext());
			VpnLaunchHelper.getInstance().disconnect();

			// apply writes in the background; this records that the last user action was a
			// disconnect.
			Application.preferences.edit().putBoolean(ConnectivityChangeReceiver.PREF_LAST_CONNECTION_ACTION_CONNECTED, false).apply();

			Bundle bundle = new Bundle();
			// Elapsed time is in milliseconds and is cut to whole seconds: 125500 ms becomes 125
			// before formatting.
			bundle.putString("time_connected", AppUtils.formatDuration((int) (VpnLaunchHelper.getInstance().getElapsedTime() / 1000)));
			AnalyticsLogger.logEvent(this, "disconnect_success", bundle);

			// true also removes the foreground notification.
			stopForeground(true);
		}
		else if (command == 3) // Connect NullVPN
		{
			// NullVPN starts only while a network is up; otherwise the command does nothing.
			if (VpnConnectionUtils.isNetworkConnected(this))
			{
				startNullVpn(intent.getExtras().getString(NullVPNService.excludeCommandExtra));
			}
		}
		else if (command == 4) // Disconnect NullVPN
		{
			stopNullVpn();

			stopForeground(true);
		}

		// Commands that reach this return are redelivered with the same intent if the process is
		// killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null makes this a start-only service; clients cannot bind to it.
		return null;
	}

	protected void applyCredentials()
	{
		// Subclasses must override this; the base version always throws, so a connect command
		// fails here on this class.
		throw new NullPointerException();
	}
}
