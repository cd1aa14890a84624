/*
 * Runs the screen shown while a connection is being set up. It retitles the container, starts a
 * rotating spinner in the container, offers a disconnect button that asks MainActivity to reset
 * the connection, and shows an optimized hint for automatic profiles. The spinner is tagged with
 * the fragment that showed it, and onDetach hides it only if this fragment still owns it.
 */
package com.bravetro.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.ProfileManager;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.adapters.DrawerListAdapter;
import com.bravetro.android.utils.AppUtils;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.wifisecurity.R;

public class ConnectingFragment extends Fragment {

    private ColorButton disconnectButton;

    private TextView optimizedTextView;

    private View rootView;

    private void applyFonts() {
        disconnectButton.setTypeface(FontManager.titilliumBold);

        optimizedTextView.setTypeface(FontManager.titilliumRegular);

    }

    /**
     * Returns at once before onCreateView has set rootView. If another fragment has shown the
     * spinner since, the tag differs and a hide call from this fragment changes nothing.
     */
    private void setSpinnerVisible(boolean visible) {
        if (rootView == null)
            return;

        ImageView spinner = (ImageView) rootView.findViewById(R.id.connecting_spinner);
        ImageView ring = (ImageView) rootView.findViewById(R.id.ringImageView);

        // only allow each Fragment to hide the spinner it shows
        if (visible)
            spinner.setTag(this);
        else if (spinner.getTag() != this)
            return;

        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_center);
        if (visible) {
            spinner.startAnimation(a);
        } else {
            // stop spinner animation
            spinner.clearAnimation();
        }

        // set spinner visible or not
        spinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the activity's container, not the inflated layout, because the spinner and
        // ring views live in the container.
        rootView = container;
        TextView titleText = (TextView) container.findViewById(R.id.connectToTextView);
        titleText.setText(R.string.connecting_to);
        // This must come after rootView is set; otherwise setSpinnerVisible returns without
        // starting the spinner.
        setSpinnerVisible(true);

        View v = inflater.inflate(R.layout.fragment_main_connecting, container, false);

        disconnectButton = (ColorButton) v.findViewById(R.id.disconnectBtn);
        disconnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.disableViewFor(getActivity(), v, 2000L);

                ((MainActivity) getActivity()).resetConnection(true);
            }
        });

        // The drawer list stays disabled while connecting, as it does on the connected screen.
        DrawerListAdapter.setEnabled(false);

        optimizedTextView = (TextView) v.findViewById(R.id.optimizedBottomTextView);
        ((MainActivity) getActivity()).optimizedTopTextView.setVisibility(View.GONE);
        // show the optimized hint only for an automatic profile
        if (ProfileManager.getInstance(getActivity()).getSelectedProfile().isAutomatic) {
            optimizedTextView.setVisibility(View.VISIBLE);
        } else {
            optimizedTextView.setVisibility(View.GONE);
        }


        ((ImageView) container.findViewById(R.id.mapImageView)).setImageResource(R.drawable.green_map);


        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setSpinnerVisible(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The hint is hidden on pause; nothing in this class shows it again on resume.
        optimizedTextView.setVisibility(View.GONE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Fonts are applied on each start; the views exist by then because onCreateView runs
        // before onStart.
        applyFonts();
    }


}
