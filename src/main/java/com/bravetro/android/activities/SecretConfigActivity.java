/*
 * Settings screen for choosing which API endpoint set the app uses: production, QA or custom. On
 * open it checks the radio button for the saved type. Each change of selection fills seven text
 * fields with that set's URLs from UrlConfig. Apply stores the selected type and, only for custom,
 * also saves the seven edited URLs. Cancel leaves the settings untouched, and both buttons close
 * the screen.
 */
package com.bravetro.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bravetro.android.AppSettings;
import com.bravetro.android.utils.UrlConfig;
import com.webroot.mobile.wifisecurity.R;

public class SecretConfigActivity extends AppCompatActivity {
    RadioGroup environmentsGroup;
    RadioButton prodRadioButton;
    RadioButton qaRadioButton;
    RadioButton customRadioButton;
    /**
     * Seven URL fields, one per call; they are refilled from UrlConfig whenever the selection
     * changes, and they are saved only under CUSTOM.
     */
    EditText createAccountApi;
    EditText eulaStatusApi;
    EditText eulaAgreementsApi;
    EditText loginExplicitApi;
    EditText loginImplicitApi;
    EditText passwordChangeApi;
    EditText passwordRecovery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_config);
        environmentsGroup = findViewById(R.id.environments_group);
        prodRadioButton = findViewById(R.id.prod);
        qaRadioButton = findViewById(R.id.qa);
        customRadioButton = findViewById(R.id.custom);

        createAccountApi = findViewById(R.id.create_account_api);
        eulaStatusApi = findViewById(R.id.eula_status_api);
        eulaAgreementsApi = findViewById(R.id.eula_agreements_api);
        loginExplicitApi = findViewById(R.id.login_explicit_api);
        loginImplicitApi = findViewById(R.id.login_implicit_api);
        passwordChangeApi = findViewById(R.id.password_change_api);
        passwordRecovery = findViewById(R.id.password_recovery);

        AppSettings.ApiConfigType apiConfigType = AppSettings.getApiConfigType();

        // The listener is attached before the saved type is checked below, so that check can fill
        // the fields through it.
        environmentsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch(checkedId) {
                    // The default label shares the PROD branch, so any unmatched id, including -1
                    // when the group is cleared, fills in production URLs.
                    case R.id.prod:
                    default:
                        // createAccountApi is filled from getInAppPurchaseOrdersUrl and saved in
                        // onApplyClicked through setCustomCreateAccountCall.
                        createAccountApi.setText(UrlConfig.getInAppPurchaseOrdersUrl(AppSettings.ApiConfigType.PROD));
                        eulaStatusApi.setText(UrlConfig.getEulaStatusUrl(AppSettings.ApiConfigType.PROD));
                        eulaAgreementsApi.setText(UrlConfig.getEulaAgreementsUrl(AppSettings.ApiConfigType.PROD));
                        loginExplicitApi.setText(UrlConfig.getLoginUrl(AppSettings.ApiConfigType.PROD));
                        loginImplicitApi.setText(UrlConfig.getImplicitLoginUrl(AppSettings.ApiConfigType.PROD));
                        passwordChangeApi.setText(UrlConfig.getPasswordRequestUrl(AppSettings.ApiConfigType.PROD));
                        passwordRecovery.setText(UrlConfig.getPasswordRecoveryUrl(AppSettings.ApiConfigType.PROD));
                        break;
                    case R.id.qa:
                        createAccountApi.setText(UrlConfig.getInAppPurchaseOrdersUrl(AppSettings.ApiConfigType.QA));
                        eulaStatusApi.setText(UrlConfig.getEulaStatusUrl(AppSettings.ApiConfigType.QA));
                        eulaAgreementsApi.setText(UrlConfig.getEulaAgreementsUrl(AppSettings.ApiConfigType.QA));
                        loginExplicitApi.setText(UrlConfig.getLoginUrl(AppSettings.ApiConfigType.QA));
                        loginImplicitApi.setText(UrlConfig.getImplicitLoginUrl(AppSettings.ApiConfigType.QA));
                        passwordChangeApi.setText(UrlConfig.getPasswordRequestUrl(AppSettings.ApiConfigType.QA));
                        passwordRecovery.setText(UrlConfig.getPasswordRecoveryUrl(AppSettings.ApiConfigType.QA));
                        break;
                    case R.id.custom:
                        createAccountApi.setText(UrlConfig.getInAppPurchaseOrdersUrl(AppSettings.ApiConfigType.CUSTOM));
                        eulaStatusApi.setText(UrlConfig.getEulaStatusUrl(AppSettings.ApiConfigType.CUSTOM));
                        eulaAgreementsApi.setText(UrlConfig.getEulaAgreementsUrl(AppSettings.ApiConfigType.CUSTOM));
                        loginExplicitApi.setText(UrlConfig.getLoginUrl(AppSettings.ApiConfigType.CUSTOM));
                        loginImplicitApi.setText(UrlConfig.getImplicitLoginUrl(AppSettings.ApiConfigType.CUSTOM));
                        passwordChangeApi.setText(UrlConfig.getPasswordRequestUrl(AppSettings.ApiConfigType.CUSTOM));
                        passwordRecovery.setText(UrlConfig.getPasswordRecoveryUrl(AppSettings.ApiConfigType.CUSTOM));
                        break;
                }
            }
        });

        // A type other than these three leaves nothing checked and the fields empty.
        switch (apiConfigType) {
            case PROD:
                environmentsGroup.check(R.id.prod);
                break;
            case QA:
                environmentsGroup.check(R.id.qa);
                break;
            case CUSTOM:
                environmentsGroup.check(R.id.custom);
                break;
        }

        ((Button) findViewById(R.id.cancel)).setOnClickListener(
                view -> {
                    onCancelClicked(view);
                });
        ((Button) findViewById(R.id.apply)).setOnClickListener(
                view -> {
                    onApplyClicked(view);
                });
    }

    private void onCancelClicked(View view) {
        // Closes without writing anything to AppSettings.
        finish();
    }

    /**
     * Saves only the type for PROD and QA, so text edited under those choices is discarded; with
     * no button checked nothing is saved. The screen closes in every case.
     */
    private void onApplyClicked(View view) {

        switch (environmentsGroup.getCheckedRadioButtonId()) {
            case R.id.prod:
                AppSettings.setApiConfigType(AppSettings.ApiConfigType.PROD);
                break;
            case R.id.qa:
                AppSettings.setApiConfigType(AppSettings.ApiConfigType.QA);
                break;
            case R.id.custom:
                AppSettings.setApiConfigType(AppSettings.ApiConfigType.CUSTOM);

                // Each field's text is stored exactly as typed, empty text included.
                AppSettings.setCustomCreateAccountCall(createAccountApi.getText().toString());
                AppSettings.setCustomEulaStatusesCall(eulaStatusApi.getText().toString());
                AppSettings.setCustomEulaAgreementCall(eulaAgreementsApi.getText().toString());
                AppSettings.setCustomExplicitLoginCall(loginExplicitApi.getText().toString());
                AppSettings.setCustomImplicitLoginCall(loginImplicitApi.getText().toString());
                AppSettings.setCustomChangePasswordCall(passwordChangeApi.getText().toString());
                AppSettings.setCustomResetPasswordCall(passwordRecovery.getText().toString());

                break;
        }
        finish();
    }
}
