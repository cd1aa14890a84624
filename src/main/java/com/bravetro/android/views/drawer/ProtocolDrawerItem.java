/*
 * Drawer row with three radio buttons that choose the VPN protocol, each with an info button. On
 * construction it checks the radio that matches the stored protocol and only then binds the
 * listeners. A later check of any radio saves the new value and restarts the VPN through the main
 * activity. Each info button opens a small untitled dialog with a title and description from
 * string resources.
 */
package com.bravetro.android.views.drawer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.activities.MainActivity;
import com.webroot.mobile.wifisecurity.R;

import java.util.ArrayList;
import java.util.List;

public class ProtocolDrawerItem extends DrawerItem {
	/**
	 * Static and overwritten by each new instance, so every listener, including those of older
	 * rows, acts on the activity of the last row built. The context must be a MainActivity, or the
	 * cast fails.
	 */
	private static MainActivity mainActivity;

	private static List<ProtocolChangeListener> protocolChangeListeners = new ArrayList<ProtocolChangeListener>();

	public ProtocolDrawerItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.drawer_list_protocol, this);

		mainActivity = (MainActivity)context;

		RadioButton ikeV2Radio = (RadioButton)findViewById(R.id.right_drawer_protocol_ikev_radio);
		RadioButton openVpnRadio = (RadioButton)findViewById(R.id.right_drawer_protocol_openvpn_radio);
		RadioButton automaticRadio = (RadioButton)findViewById(R.id.right_drawer_protocol_automatic_radio);

		int selectedProtocol = AppSettings.getSelectedProtocol();

		RadioButton selectedRadio;
		if (selectedProtocol == 1) {
			selectedRadio = ikeV2Radio;
		} else if (selectedProtocol == 2) {
			selectedRadio = openVpnRadio;
		} else if (selectedProtocol == 0) {
			selectedRadio = automaticRadio;
		} else {
			// Unknown protocol: fall back to automatic
			selectedRadio = (RadioButton)findViewById(R.id.right_drawer_protocol_automatic_radio);
			// An unknown stored value is rewritten to 0.
			applyProtocol(0);
		}

		selectedRadio.setChecked(true);

		// Protocols: 1 = IKEv2, 2 = OpenVPN, 0 = automatic
		bindProtocolRadio(ikeV2Radio, 1);
		// Listeners are bound after the saved choice is checked, so only the user's choice runs
		// applyProtocol.
		bindProtocolRadio(openVpnRadio, 2);
		bindProtocolRadio(automaticRadio, 0);

		bindInfoButtons();
	}

	/**
	 * Saves the choice, then unbinds the VPN service and asks it to connect again. It also runs
	 * from the constructor when the stored value is unknown.
	 */
	private static void applyProtocol(int protocol) {
		AppSettings.setSelectedProtocol(protocol);
		mainActivity.unbindVpnService();
		mainActivity.connectVpn();
	}

	private void bindInfoDialog(int buttonId, final int titleId, final int messageId) {
		findViewById(buttonId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(v.getContext());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.protocol_info_dialog);
				// Opaque white window background; the four arguments are alpha, red, green and
				// blue.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255, 255, 255)));

				// The button with the cancel id acts as the OK button and only dismisses the
				// dialog.
				Button okButton = ((Button)dialog.findViewById(R.id.dialog_cancel_button));
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				((TextView)dialog.findViewById(R.id.dialog_title)).setText(titleId);

				TextView description = (TextView)dialog.findViewById(R.id.dialog_description);
				description.setTextColor(Color.BLACK);
				description.setText(messageId);

				dialog.show();
			}
		});
	}

	private void bindInfoButtons() {
		bindInfoDialog(R.id.right_drawer_protocol_automatic_info, R.string.automatic, R.string.automatic_protocol_description);
		bindInfoDialog(R.id.right_drawer_protocol_ikev_info, R.string.ikev, R.string.ikev_protocol_description);
		bindInfoDialog(R.id.right_drawer_protocol_openvpn_info, R.string.openvpn_protocol, R.string.openvpn_protocol_description);
	}

	private static void bindProtocolRadio(RadioButton radioButton, final int protocol) {
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// A radio that is being unchecked reports false and does nothing.
				if (checked) {
					applyProtocol(protocol);
				}
			}
		});
	}

	/**
	 * Each call adds another entry; the same listener added twice is kept twice.
	 */
	public static void setOnProtocolChangeListener(ProtocolChangeListener listener) {
		protocolChangeListeners.add(listener);
	}
}
