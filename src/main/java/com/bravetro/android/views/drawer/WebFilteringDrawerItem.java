/*
 * Drawer row with a switch for web filtering. The switch is set from the WEB_FILTERING preference
 * before its listener is attached, so building the row logs and writes nothing. A user toggle logs
 * an on or off event, stores the value and tells the main activity that the drawer changed.
 * updateForVpnState enables or disables the switch and can be called again whenever the VPN state
 * changes.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.Application;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.wifisecurity.R;

/**
 * Drawer row toggling the WEB_FILTERING preference, default on. The switch is locked while the
 * VPN is connected or connecting.
 */
public class WebFilteringDrawerItem extends DrawerItem {
    SwitchCompat webFilteringSwitch;

    public WebFilteringDrawerItem(Context context, VPNState state) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.drawer_list_web_filtering, this);

        TextView protectTextView = (TextView) findViewById(R.id.brightCloudProtectTextView);
        TextView filteringTextView = (TextView) findViewById(R.id.brightCloudFilteringTextView);
        webFilteringSwitch = (SwitchCompat) findViewById(R.id.webFilteringSwitchCompat);

        protectTextView.setTypeface(FontManager.titilliumRegular);
        filteringTextView.setTypeface(FontManager.titilliumSemibold);

        boolean webFilteringOn = Application.preferences.getBoolean("WEB_FILTERING", true);
        webFilteringSwitch.setChecked(webFilteringOn);
        webFilteringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    AnalyticsLogger.logEvent(compoundButton.getContext(), "settings_webfilter_on", null);
                } else {
                    AnalyticsLogger.logEvent(compoundButton.getContext(), "settings_webfilter_off", null);
                }

                SharedPreferences.Editor edit = Application.preferences.edit();
                edit.putBoolean("WEB_FILTERING", checked);
                // commit writes synchronously, so the value is stored before the drawer is told to
                // refresh.
                edit.commit();

                ((MainActivity) context).notifyDrawerChanged();
            }
        });

        // Applies the initial locked or unlocked state for the VPN state passed in.
        updateForVpnState(state);
    }

    public void updateForVpnState(VPNState vpnState) {
        // Returns without effect only when the switch was not found in the layout.
        if(webFilteringSwitch == null) {
            return;
        }

        // Every state other than Connected and Connecting enables the switch; a null state also
        // fails both comparisons and enables it.
        if (vpnState != VPNState.Connected && vpnState != VPNState.Connecting) {
            webFilteringSwitch.setEnabled(true);
        } else {
            webFilteringSwitch.setEnabled(false);
        }
    }
}
