/*
 * Runs the screen shown while connected: elapsed connection time, public IP, a disconnect button
 * and a one-time intro dialog. markConnectedSince stores the start time in shared preferences and
 * returns a new fragment. onCreateView reads that time back, and onResume starts a one-thread
 * scheduler that shows the elapsed time every second; onPause shuts that scheduler down. The
 * fragment also edits views that belong to the container and MainActivity (title, map, ring,
 * background transition, optimized label), and onDetach reverses the background transition. The IP
 * lookup reports back through onIpReceived.
 */
package com.bravetro.android.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.gridlayout.widget.GridLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.VpnLaunchHelper;
import com.bravetro.android.Application;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.adapters.DrawerListAdapter;
import com.bravetro.android.ipcheck.IpCheckListener;
import com.bravetro.android.ipcheck.IpCheckTask;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.wifisecurity.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectedFragment extends Fragment implements IpCheckListener {

    /** System property that points the public-IP check (answering {"ip": ...}) elsewhere. */
    public static final String IP_CHECK_URL_PROPERTY = "ipcheck.url";

    private TextView timeView;
    private TextView ipView;

    /**
     * Recomputed from the clock on every resume, then incremented once per tick by the timer task,
     * so any time spent paused is accounted for.
     */
    private int elapsedSeconds;
    /**
     * Start time in epoch milliseconds, read from the "connected_on" preference.
     */
    private long connectedSince;

    /**
     * Created in onResume and shut down and cleared in onPause, so each resume/pause pair owns
     * exactly one scheduler.
     */
    ScheduledThreadPoolExecutor timer;

    private View containerView;

    private ColorButton disconnectButton;
    private View toolbarChild;

    private void setupFonts(View view) {

        GridLayout gridLayout = (GridLayout) view.findViewById(R.id.ipTimeGridLayout);

        FontManager.applyFont(gridLayout, FontManager.titilliumRegular);

        disconnectButton.setTypeface(FontManager.titilliumBold);

        TextView textView = (TextView) view.findViewById(R.id.timeConnectedTextView);
        textView.setTypeface(FontManager.titilliumBold);

    }

    /**
     * A positive time is stored as given; zero or a negative value stores the current time
     * instead, so markConnectedSince(0) makes the next screen start counting from 00:00:00.
     */
    public static Fragment markConnectedSince(long time) {
        SharedPreferences pref = Application.preferences;

        if (time > 0) {
            pref.edit().putLong("connected_on", time).apply();
        } else {
            pref.edit().putLong("connected_on", System.currentTimeMillis()).apply();
        }

        return new ConnectedFragment();
    }

    /**
     * For 3725 seconds: hours = 1, rem = 125, minutes = 2, sec = 5, giving "01:02:05". Hours are
     * padded but never wrapped, so 100 hours gives "100:00:00".
     */
    private String formatElapsed(int seconds) {

        int hours = seconds / 3600;
        int rem = seconds % 3600;
        int minutes = rem / 60;
        int sec = rem % 60;

        return (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes + ":"
                + (sec < 10 ? "0" : "") + sec;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the key is missing, the default is the current time, which makes the first elapsed
        // value 0.
        connectedSince = Application.preferences.getLong("connected_on", System.currentTimeMillis());
        elapsedSeconds = (int) ((System.currentTimeMillis() - connectedSince) / 1000);

        // container is the activity's view group; the title, map, ring and background edited here
        // live in it, not in this fragment's own layout.
        containerView = container;
        TextView titleText = (TextView) container.findViewById(R.id.connectToTextView);
        titleText.setText(R.string.connected_to);

        View v = inflater.inflate(R.layout.fragment_main_connected, container, false);

        (((TransitionDrawable) containerView.getBackground())).startTransition(400);
        ((ImageView) container.findViewById(R.id.mapImageView)).setImageResource(R.drawable.gray_map);

        disconnectButton = (ColorButton) v.findViewById(R.id.disconnectBtn);
        disconnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // One analytics event is logged per tap, before the connection is reset.
                FirebaseAnalytics.getInstance(getActivity()).logEvent("btn_disconnect_clck", null);	// Analytics.

                ((MainActivity) getActivity()).resetConnection(true);
                ProfileManager.getInstance(getActivity()).getSelectedProfile();
            }
        });


        // timer
        timeView = (TextView) v.findViewById(R.id.connected_time);

        // ip
        ipView = (TextView) v.findViewById(R.id.connected_public_ip);
        // The IP check runs as an asynchronous task and reports to onIpReceived. The system
        // property replaces the lookup URL when set, and the lookup must answer with JSON
        // containing an "ip" field.
        new IpCheckTask(this, System.getProperty(IP_CHECK_URL_PROPERTY, "https://www.trackip.net/ip?json")).execute();

        // One-time intro dialog. The flag is committed when the dialog is shown, so leaving this
        // screen within the delay keeps the intro for the next time.
        if (!Application.preferences.getBoolean("firstConnectionScreenShown", false)) {

            // Create custom dialog object
            final Dialog dialog = new Dialog(getActivity());
            // The dialog is built immediately but stays hidden until the delayed runnable shows
            // it; if that runnable returns early, it is never shown.
            dialog.setContentView(R.layout.first_screen);

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(96, 0, 0, 0)));

            // Posted to the current thread's looper and shown 800 ms later, if this screen is
            // still shown then.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) {
                        return;
                    }
                    SharedPreferences.Editor edit = Application.preferences.edit();
                    edit.putBoolean("firstConnectionScreenShown", true);
                    // commit writes the flag synchronously before the dialog appears, unlike the
                    // apply calls in markConnectedSince.
                    edit.commit();

                    TextView titleText = (TextView) dialog.findViewById(R.id.firstScreenTitleTextView);
                    titleText.setTypeface(FontManager.titilliumBold);

                    TextView descText = (TextView) dialog.findViewById(R.id.firstScreenDescTextView);
                    descText.setTypeface(FontManager.titilliumRegular);

                    // Full-screen dialog
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Copying the current attributes keeps the animation style and other window
                    // settings while only width and height are changed.
                    lp.copyFrom(dialog.getWindow().getAttributes());

                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;


                    dialog.setCancelable(true);


                    // Set buttons and add its listener
                    ColorButton buttonOk = (ColorButton) dialog.findViewById(R.id.button_first_connection_screen);
                    buttonOk.setTypeface(FontManager.titilliumBold);
                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Show the dialog
                    dialog.show();
                    // The full-screen size is applied to the window once the dialog has been
                    // shown.
                    dialog.getWindow().setAttributes(lp);
                }
            }, 800);


        }

        // The label in MainActivity is shown only for an automatic profile; onPause hides it
        // again.
        if (ProfileManager.getInstance(getActivity()).getSelectedProfile().isAutomatic) {
            ((MainActivity) getActivity()).optimizedTopTextView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity) getActivity()).optimizedTopTextView.setVisibility(View.GONE);
        }

        setupFonts(v);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbarChild = toolbar.getChildAt(1);
        }

        ((ImageView) containerView.findViewById(R.id.ringImageView)).setImageResource(R.drawable.ring_green);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        (((TransitionDrawable) containerView.getBackground())).reverseTransition(400);
    }

    @Override
    public void onPause() {
        super.onPause();

        // shutdown stops further ticks; clearing the field lets the next onResume create a fresh
        // scheduler.
        timer.shutdown();
        timer = null;
        ((MainActivity) getActivity()).optimizedTopTextView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        elapsedSeconds = (int) ((System.currentTimeMillis() - connectedSince) / 1000);

        timeView.setText(formatElapsed(elapsedSeconds));

        // Update the elapsed time once per second
        timer = new ScheduledThreadPoolExecutor(1);
        // The task runs on the scheduler thread, starting at once and then every second. It
        // formats the current count, posts the text to the UI thread (skipped when the fragment is
        // not visible), and then adds one, so the first tick shows the freshly recomputed value.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                final String timeStr = formatElapsed(elapsedSeconds);
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isVisible()) {
                            timeView.setText(timeStr);
                        }
                    }
                });

                elapsedSeconds = elapsedSeconds + 1;
            }
        }, 0, 1, TimeUnit.SECONDS);

        // The drawer list is switched off while this screen is resumed.
        DrawerListAdapter.setEnabled(false);


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onIpReceived(String ip) {
        // When the reported IP differs from the helper's gateway, that gateway is saved as the
        // last known original IP. When the two match, the gateway is set back to the saved
        // original IP.
        if (ip != null) {
            if (!ip.equals(VpnLaunchHelper.getInstance().getGateway())) {
                Application.setLastKnownOriginalIp(VpnLaunchHelper.getInstance().getGateway());
            } else {
                VpnLaunchHelper.getInstance().setGateway(Application.getLastKnownOriginalIp());
            }

        } else {
            // getString needs an attached fragment. If it is not added, ip stays null and the
            // TextView is set to empty text.
            if (isAdded())
                ip = getString(R.string.not_detected);
        }
        ipView.setText(ip);
    }

}
