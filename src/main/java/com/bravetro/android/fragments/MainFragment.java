/*
 * Builds the main screen and its connect button, whose action and label follow the hosting
 * MainActivity's state: the plan-choice screen when the toolbar drawer is enabled, a support link
 * when the account is absent, otherwise a connect with the selected profile. onCreateView inflates
 * its own layout but also changes views found in the parent container, so that container must
 * already hold them. Later state checks in onCreateView overwrite the text and visibility set by
 * earlier ones, and onStart reapplies fonts and the ring image each time the fragment starts.
 */
package com.bravetro.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.VpnProfile;
import com.bravetro.android.account.AccountStore;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.adapters.DrawerListAdapter;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.AppUtils;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.LinkProvider;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.wifisecurity.R;

public class MainFragment extends Fragment {
	private ViewGroup container;
	private ColorButton connectButton;
	private TextView trialEndsText;
	private TextView optimizedText;
	private View inactiveControls;
	private TextView upgradeText;
	private MainActivity activity;

	/**
	 * All four views are assigned in onCreateView.
	 */
	private void applyTypefaces() {
		connectButton.setTypeface(FontManager.titilliumBold);
		upgradeText.setTypeface(FontManager.latoHeavy);
		optimizedText.setTypeface(FontManager.titilliumRegular);
		trialEndsText.setTypeface(FontManager.titilliumRegular);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so that onStart can reset the ring image in the same parent container.
		this.container = container;
		activity = (MainActivity) getActivity();

		TextView connectToTextView = (TextView) container.findViewById(R.id.connectToTextView);
		connectToTextView.setText(R.string.connect_to);

		View view = inflater.inflate(R.layout.fragment_main_default, container, false);

		ImageView clockImageView = (ImageView) view.findViewById(R.id.clockImageView);

		connectButton = (ColorButton) view.findViewById(R.id.btnConnect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drawer-enabled is tested first, so it wins when the account is also absent.
				if (activity.isToolbarDrawerEnabled()) {
					// just open ChoosePlan screen
					AnalyticsLogger.logEvent(MainFragment.this.getActivity(), "btn_upgrade_click",null);
					ChooseScreenLauncher.startChoosePlanActivity(activity,true, false, true);
				} else if (activity.isAbsent()) {
					// open support ticket
					AppUtils.openUrl(MainFragment.this.getActivity(), LinkProvider.getSupportLink(MainFragment.this.getActivity()));
				} else {
					AnalyticsLogger.logEvent(MainFragment.this.getActivity(), "btn_connect",null);

					VpnProfile selectedProfile = ProfileManager.getInstance(v.getContext()).getSelectedProfile();
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
					// Stores the profile name before connecting. commit writes synchronously. Without a
					// selected profile connect() reports it.
					if (selectedProfile != null) {
						sharedPreferences.edit().putString("lastSelectedProfile", selectedProfile.getName()).commit();
					}

					AppUtils.disableViewFor(MainFragment.this.getActivity(), v, 2000L);

					((MainActivity) getActivity()).connect("button");
				}
			}
		});

		trialEndsText = (TextView) view.findViewById(R.id.trialEndsInTextView);

		inactiveControls = view.findViewById(R.id.main_inactive_controls);

		// Trace: 30 hours left gives daysLeft 1 and the days text; 20 hours gives daysLeft 0 and
		// hoursLeft 20; 40 minutes or a past expiry gives hoursLeft 0 or less and the
		// less-than-an-hour text. Null means no stored expiry.
		Long daysLeft = AccountStore.getInstance(getActivity()).getDaysRemaining();

		if (activity.isTrial() && daysLeft != null) {
			inactiveControls.setVisibility(View.VISIBLE);

			if(daysLeft >= 1) {
				trialEndsText.setText(getString(R.string.trial_ends_in_d_days, daysLeft));
			} else {
				Long hoursLeft = AccountStore.getInstance(getActivity()).getHoursRemaining();

				if(hoursLeft >= 1) {
					trialEndsText.setText(getString(R.string.trial_ends_in_d_hours, hoursLeft));
				} else {
					trialEndsText.setText(getString(R.string.trial_ends_less_than_an_hour));
				}

			}
		} else {
			// INVISIBLE keeps the controls' space in the layout, unlike the GONE used below for a
			// non-trial account when the drawer is enabled.
			inactiveControls.setVisibility(View.INVISIBLE);
		}

		upgradeText = (TextView) view.findViewById(R.id.main_inactive_upgrade);
		upgradeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		optimizedText = (TextView) view.findViewById(R.id.optimizedBottomTextView);

		((MainActivity) getActivity()).optimizedTopTextView.setVisibility(View.GONE);

		((ImageView) container.findViewById(R.id.ringImageView)).setImageResource(R.drawable.ring_white);
		((ImageView) container.findViewById(R.id.mapImageView)).setImageResource(R.drawable.green_map);

		// Shows this fragment's bottom optimized label only for an automatic selected profile; the
		// activity's top label was hidden just above.
		VpnProfile selectedProfile = ProfileManager.getInstance(getActivity()).getSelectedProfile();

		if (selectedProfile != null && selectedProfile.isAutomatic) {
			optimizedText.setVisibility(View.VISIBLE);
		} else {
			optimizedText.setVisibility(View.GONE);
		}

		// Runs after the trial countdown, so for a trial account its text is replaced by the
		// trial-ended message.
		if (activity.isToolbarDrawerEnabled()) {
			container.findViewById(R.id.countryFlagImageView).setVisibility(View.GONE);
			container.findViewById(R.id.ringImageView).setVisibility(View.GONE);
			container.findViewById(R.id.main_country_flag_anchor).setVisibility(View.GONE);

			AnalyticsLogger.logEvent(getActivity(), "upgrade_scr_view", null);

			connectButton.setText(R.string.renew);


			if (activity.isTrial()) {
				inactiveControls.setVisibility(View.VISIBLE);
				trialEndsText.setText(R.string.trial_ended);
			} else {
				inactiveControls.setVisibility(View.GONE);
			}
		}

		// Checked last, so this state's label, message and hidden map views override both blocks
		// above.
		if (activity.isAbsent()) {
			connectButton.setText(R.string.open_support_ticket);

			trialEndsText.setText(R.string.account_is_in_invalid_state);

			inactiveControls.setVisibility(View.VISIBLE);

			clockImageView.setVisibility(View.GONE);

			container.findViewById(R.id.countryFlagImageView).setVisibility(View.GONE);
			container.findViewById(R.id.ringImageView).setVisibility(View.GONE);
			container.findViewById(R.id.main_country_flag_anchor).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Turns the drawer list on again each time this screen resumes.
		DrawerListAdapter.setEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The lifecycle runs this after onCreateView; the white ring image set there is applied
		// again on each start.
		applyTypefaces();

		((ImageView) container.findViewById(R.id.ringImageView)).setImageResource(R.drawable.ring_white);
	}
}
