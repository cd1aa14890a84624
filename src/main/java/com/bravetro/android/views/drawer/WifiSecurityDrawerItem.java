/*
 * Drawer row with two linked switches: auto-connect on Wi-Fi, and a VPN lock on Wi-Fi that only
 * applies while auto-connect is on. Both start from their preferences, and each user toggle logs
 * analytics and commits its preference. Turning the lock off also stops the null VPN.
 * updateLockSwitch keeps the lock switch in step with auto-connect without firing its listener.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.bravetro.android.Application;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.webroot.mobile.wifisecurity.R;

public class WifiSecurityDrawerItem extends DrawerItem {
	private final SwitchCompat wifiSecuritySwitch, lockSecuritySwitch;
	/**
	 * Kept in a field so updateLockSwitch can detach it and attach it again.
	 */
	private final CompoundButton.OnCheckedChangeListener lockSwitchListener;

	public WifiSecurityDrawerItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.drawer_list_wifi_security, this);

		wifiSecuritySwitch = (SwitchCompat) findViewById(R.id.wifi_security_switch);
		lockSecuritySwitch = (SwitchCompat) findViewById(R.id.lock_security_switch);

		// Auto-connect on WiFi
		boolean autoConnectOn = Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true);
		wifiSecuritySwitch.setChecked(autoConnectOn);
		wifiSecuritySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if(checked) {
					AnalyticsLogger.logEvent(buttonView.getContext(), "settings_autowifi_on", null);
					// Turning auto-connect on reports the lock as on only if its stored value is
					// true. Turning it off always reports the lock as off, because the lock switch
					// is then shown off and disabled.
					if(Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", true)){
						AnalyticsLogger.logEvent(buttonView.getContext(), "kill_switch_on", null);
					}
				} else {
					AnalyticsLogger.logEvent(buttonView.getContext(), "settings_autowifi_off", null);
					AnalyticsLogger.logEvent(buttonView.getContext(), "kill_switch_off", null);
				}
				SharedPreferences.Editor edit = Application.preferences.edit();
				edit.putBoolean("VPN_AUTOCONNECT_ON_WIFI", checked);
				edit.commit();

				// Runs after the commit, so the lock switch reflects the new auto-connect value.
				updateLockSwitch(checked);

				((MainActivity) context).notifyDrawerChanged();
			}
		});

		// VPN lock on WiFi
		boolean vpnLockOn = Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", true);
		lockSecuritySwitch.setChecked(vpnLockOn);
		lockSwitchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if(checked) {
					AnalyticsLogger.logEvent(buttonView.getContext(), "kill_switch_on", null);
				} else {
					AnalyticsLogger.logEvent(buttonView.getContext(), "kill_switch_off", null);
				}
				SharedPreferences.Editor edit = Application.preferences.edit();
				edit.putBoolean("VPN_LOCK_ON_WIFI", checked);
				edit.commit();

				// Only turning the lock off has a further effect; turning it on just stores the
				// value.
				if (!checked) {
					VpnConnectionUtils.stopNullVpn(getContext().getApplicationContext());
				}
			}
		};
		lockSecuritySwitch.setOnCheckedChangeListener(lockSwitchListener);
		// With auto-connect off the lock switch starts off and disabled.
		updateLockSwitch(autoConnectOn);
	}
	
	private void updateLockSwitch(boolean autoConnectOn) {
		if(!autoConnectOn) {
			// The listener is detached while the state is set in code, so these changes neither
			// log, write the preference nor stop the null VPN. When auto-connect is off the switch
			// shows unchecked but the stored lock value is kept. For example, a stored true shows
			// as checked again once auto-connect is turned back on.
			lockSecuritySwitch.setOnCheckedChangeListener(null);
			lockSecuritySwitch.setChecked(false);
			lockSecuritySwitch.setEnabled(false);
		} else {
			lockSecuritySwitch.setOnCheckedChangeListener(null);
			lockSecuritySwitch.setChecked(Application.preferences.getBoolean("VPN_LOCK_ON_WIFI", true));
			lockSecuritySwitch.setOnCheckedChangeListener(lockSwitchListener);
			lockSecuritySwitch.setEnabled(true);
		}
	}
}
