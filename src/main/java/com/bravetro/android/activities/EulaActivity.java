/*
 * Shows the license agreement with styled text and tappable terms and privacy links. Tapping agree
 * records that the agreement was shown in account preferences, optionally posts an agreement
 * record to the server in the background, marks the agreement in app settings and opens the main
 * screen without waiting for the request.
 */
package com.bravetro.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.account.AccountStore;
import com.bravetro.android.network.CreateEulaAgreementRequest;
import com.bravetro.android.network.CreateEulaAgreementResponse;
import com.bravetro.android.network.JwtData;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.ConfigRefresher;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.LinkProvider;
import com.bravetro.android.utils.UrlConfig;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.wifisecurity.R;

import io.reactivex.functions.Consumer;

import retrofit2.Response;

public class EulaActivity extends Activity {

    private ImageView webrootImageView;
    private TextView wifiSecurityEulaText;
    private TextView subTermsText;
    private ColorButton agreeButton;
    private TextView byClickingText;

    /**
     * The views must already be looked up, which onCreate does just before calling this.
     */
    private void applyTypefaces() {
        wifiSecurityEulaText.setTypeface(FontManager.titilliumSemibold);
        subTermsText.setTypeface(FontManager.titilliumBold);
        agreeButton.setTypeface(FontManager.titilliumBold);
        byClickingText.setTypeface(FontManager.titilliumRegular);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        webrootImageView = (ImageView)findViewById(R.id.eulaWebrootImageView);
        wifiSecurityEulaText = (TextView)findViewById(R.id.wifiSecurityEulaTextView);
        subTermsText = (TextView)findViewById(R.id.yourSubTermsTextView);
        agreeButton = (ColorButton) findViewById(R.id.agreeColorButton);
        byClickingText = (TextView)findViewById(R.id.byClickingTextView);
        applyTypefaces();
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onClick(View v) {
                AnalyticsLogger.logEvent(EulaActivity.this, "accept_eula", null);
                final Context context = v.getContext();
                SharedPreferences prefs = AccountStore.getInstance(context).getPrefs();
                // commit writes synchronously, so the flag is stored before the next screen
                // starts.
                prefs.edit().putBoolean("eula_shown", true).commit();
                // The server request is sent only when the launching intent carries
                // shouldSubmitEula set to true; the extra defaults to false.
                if (getIntent().getBooleanExtra("shouldSubmitEula", false)) {
                    ConfigRefresher.getService().createEulaAgreement(
                            UrlConfig.getEulaAgreementsUrl(AppSettings.getApiConfigType()),
                            new CreateEulaAgreementRequest(
                                    AppSettings.getSessionToken(),
                                    1,
                                    new JwtData(AppSettings.getJwt()).getLicenseCode()))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Response<CreateEulaAgreementResponse>>(){
                                @Override
                                public void accept(Response<CreateEulaAgreementResponse> response) throws Exception {}
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {}
                            });
                }
                // Runs right after subscribing, so the agreement is marked and the main screen
                // starts whether or not the request succeeds.
                AppSettings.setEulaAgreed(true);
                ChooseScreenLauncher.startMainActivity(context, true, false, false);
            }
        });

        // The string resource takes the terms and privacy URLs as format arguments and is parsed
        // as HTML, so the URLs become links.
        String s = getString(R.string.by_clicking_agree,
                LinkProvider.getTermsLink(this),
                LinkProvider.getPrivacyLink(this));
        byClickingText.setText(Html.fromHtml(s), TextView.BufferType.SPANNABLE);
        byClickingText.setLinkTextColor(Color.BLACK);
        // LinkMovementMethod makes the links in the text respond to taps.
        byClickingText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
