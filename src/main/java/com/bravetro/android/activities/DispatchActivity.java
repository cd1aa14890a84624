/*
 * Entry screen that decides where a launch goes: on first launch it shows a start-trial and login
 * layout, otherwise it sends the user straight to login. onCreate initializes the API client,
 * requests remote config and applies it when the response arrives, loads fonts, and jumps to login
 * when a verification reason is pending. Tapping start trial pushes a welcome fragment onto the
 * back stack. Back presses pop that stack before leaving, and onStart empties it, so returning to
 * the activity shows the base layout again.
 */
package com.bravetro.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.velrolio.sdk.smb.response.ConfigResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.fragments.WelcomeFragment;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.ApiClient;
import com.bravetro.android.utils.ApiHelper;
import com.bravetro.android.utils.ApiResponseCallback;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.wifisecurity.R;

import retrofit2.Response;

public class DispatchActivity extends DispatchBaseActivity {
    private long lastTapTime;
    private int tapCount;
    @Override
    protected boolean isSetupComplete() {
        // Both values must be non-empty; TextUtils.isEmpty treats null as empty, so a missing
        // token alone marks setup incomplete.
        return !TextUtils.isEmpty(AppSettings.getUsername()) && !TextUtils.isEmpty(AppSettings.getSessionToken());
    }

    @Override
    protected void showLoadingScreen() {
        if (AppSettings.isFirstLaunch()) {
            setContentView(R.layout.activity_dispatch);
            findViewById(R.id.startTrialButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logEvent(DispatchActivity.this, "start_trial", null);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame, new WelcomeFragment(), "WF_TAG");
                    // Adding the transaction to the back stack lets onBackPressed pop back to the
                    // dispatch layout instead of finishing the activity.
                    ft.addToBackStack("");
                    ft.commit();
                }
            });
            findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChooseScreenLauncher.startLoginActivity(DispatchActivity.this);
                }
            });
            View view = findViewById(R.id.secretConfigButton);
            // The layout may not contain this view, so the listener is attached only when
            // findViewById finds it.
            if (view != null) {
                // five taps within ten seconds open the plan screen with the trial SKU
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            long now = System.currentTimeMillis();
                            // lastTapTime is updated only when a series starts, so the ten-second
                            // window is measured from the first tap. Example: taps at 0, 2, 4, 6
                            // and 8 seconds reach a count of 5 and open the screen, while a tap at
                            // 11 seconds starts over with a count of 1.
                            if (lastTapTime == 0 || now - lastTapTime > 10000) {
                                lastTapTime = now;
                                tapCount = 1;
                            } else {
                                tapCount++;
                            }
                            // The check uses equality rather than >=, so a sixth tap inside the
                            // same window does not launch the screen a second time.
                            if (tapCount == 5) {
                                Intent intent = new Intent(DispatchActivity.this, ChoosePlanActivity.class);
                                intent.putExtra("showTrialSku", true);
                                startActivity(intent);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        } else {
            ChooseScreenLauncher.startLoginActivity(this);
        }
    }

    @Override
    public void onDispatchReady() {
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // With no fragments stacked, the default back handling runs; otherwise only the top
        // fragment is removed.
        if (count == 0) {
            super.onBackPressed();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiClient.Companion.initialize();
        ApiHelper.loadConfig(this, new ApiResponseCallback<ConfigResponse>() {
            @Override
            public void onResponse(Response<ConfigResponse> response) {
                ApiHelper.applyConfig(response);
            }
        });
        FontManager.loadFonts(this);
        // Any verification reason other than NONE sends the user to login at once, after the
        // config request has already been started.
        if (Application.getVerificationReason() != Application.VerificationDialogReason.NONE) {
            ChooseScreenLauncher.startLoginActivity(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every stacked entry, so a
        // welcome fragment left from an earlier visit is removed whenever the activity starts
        // again.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
