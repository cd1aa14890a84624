/*
 * Lets the user pick a subscription from two billing periods and two device counts, buys or reuses
 * a Google Play subscription for it, and then provisions the account with the backend. On create
 * it reads the upgrade and trial extras, binds views and starts the billing wrapper. The wrapper's
 * query callback fills the shared purchases and skuDetails fields, which the price labels and the
 * click handlers then read. Clicking a choice updates deviceCount or period, recomputes plan and
 * redraws the selection. Continue either reuses a matching owned purchase or launches the billing
 * flow; both paths, and a restore that gets a 404, end in continueWithPurchase. For upgrades,
 * registration is followed by a login check that routes to the main or login screen and retries
 * after server errors.
 */
package com.bravetro.android.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.velrolio.sdk.VpnLaunchHelper;
import com.velrolio.sdk.smb.BraveTroClient;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.account.AccountStore;
import com.bravetro.android.activities.billing.BillingClientWrapper;
import com.bravetro.android.activities.billing.BillingHelper;
import com.bravetro.android.activities.billing.DeviceCount;
import com.bravetro.android.activities.billing.Plan;
import com.bravetro.android.dialogs.ToastDialogFragment;
import com.bravetro.android.network.JwtData;
import com.bravetro.android.network.RegisterRenewRequest;
import com.bravetro.android.network.RegisterResponse;
import com.bravetro.android.network.ValidateOrderRequest;
import com.bravetro.android.network.ValidateOrderResponse;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.ApiClientHolder;
import com.bravetro.android.utils.ApiHelper;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.DialogUtils;
import com.bravetro.android.utils.ErrorMessages;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.LinkProvider;
import com.bravetro.android.utils.LinkedTextBuilder;
import com.bravetro.android.utils.LogoutHelper;
import com.bravetro.android.utils.UrlConfig;
import com.bravetro.android.utils.VpnConnectionUtils;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.wifisecurity.R;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The layout containers, the continue button and the restore text all send their clicks to onClick
 * through this listener interface.
 */
public class ChoosePlanActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = ChoosePlanActivity.class.getSimpleName();

    /**
     * Created in initBillingClient, and ended and nulled in onDestroy. Both the price labels and
     * the purchase launch get their SKU ids from its getSubscriptionIds() mapping.
     */
    private BillingClientWrapper billingManager;

    private RelativeLayout monthLayout;

    private RelativeLayout annualLayout;

    private RelativeLayout deviceCount3Layout;

    private RelativeLayout deviceCount5Layout;

    private TextView monthPriceText;
    private TextView yearPriceText;

    private ImageView monthCheck;
    private ImageView deviceCount3Check;
    private ImageView deviceCount5Check;
    private ImageView yearCheck;

    private ImageView loaderImage;

    private ColorButton continueButton;
    private TextView restoreText;

    /**
     * Null until the billing query finishes or a purchase is acknowledged. The selection handlers
     * skip the price refresh while this or skuDetails is null, and restorePurchases treats null
     * like an empty list.
     */
    private List<Purchase> purchases;

    /**
     * Both flags are read from intent extras in onCreate. isUpgrade makes continueWithPurchase
     * register the license directly and also forces trial-price SKUs through
     * shouldShowTrialPrices.
     */
    private boolean isUpgrade = false;
    private boolean showTrialSku = false;

    /**
     * Assigned only when Continue is pressed, and read later by the billing error callbacks for
     * the analytics bundle. An error that arrives before any Continue click therefore logs a null
     * package.
     */
    private String sku;
    private DeviceCount deviceCount;
    private Period period;
    /**
     * plan is always recomputed from deviceCount and period by updatePlanSelection, and the two UI
     * refreshers read only plan. onCreate seeds all three consistently as three devices, billed
     * annually.
     */
    private Plan plan;

    /**
     * Filled by the billing query and used both to look up displayed prices and to launch the
     * purchase flow for a chosen SKU.
     */
    private List<SkuDetails> skuDetails;

    private TextView noCommitmentText;

    /**
     * onClick dispatches on view id, so any view registered here needs a matching case there or
     * its click is ignored.
     */
    private void bindClickListeners() {
        annualLayout.setOnClickListener(this);
        monthLayout.setOnClickListener(this);
        deviceCount3Layout.setOnClickListener(this);
        deviceCount5Layout.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        restoreText.setOnClickListener(this);
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            showLoader();
        } else {
            hideLoader();
        }
    }

    /**
     * Shown when the registration error response has no body to parse into a translated message.
     */
    private void showBadRequestError() {
        String errString = getString(R.string.bad_request_400);
        Log.e(TAG, errString);
        ToastDialogFragment.Factory
                .create(errString, null)
                .show(getFragmentManager(), "webrootToast");
    }

    /**
     * Uses only the first purchase and the first SKU in its getSkus() list. An empty list does
     * nothing. The toast is shown only outside the upgrade flow, because for upgrades
     * continueWithPurchase registers the license instead of opening the register screen.
     */
    private void restoreExistingPurchase(boolean noPurchasesMessage) {
        if (!purchases.isEmpty()) {
            continueWithPurchase(purchases.get(0).getPurchaseToken(), purchases.get(0).getSkus().get(0), noPurchasesMessage);
            if (!isUpgrade) {
                ToastDialogFragment.Factory
                        .create(getString(R.string.you_already_have_this_subscription), null)
                        .show(getFragmentManager(), "webrootToast");
            }
        }
    }

    /**
     * Billing period chosen on screen; combined with DeviceCount it selects one of the four Plan
     * values.
     */
    enum Period {
        MONTHLY,
        ANNUALLY,
    }

    /**
     * The loader's drawable is cast to AnimationDrawable, so the layout must give loaderImageView
     * an animation-list drawable. Both methods tolerate a missing view.
     */
    private void showLoader() {
        if (null != loaderImage) {
            loaderImage.setVisibility(View.VISIBLE);
            ((AnimationDrawable) loaderImage.getDrawable()).start();
        }
    }

    private void hideLoader() {
        if (null != loaderImage) {
            ((AnimationDrawable) loaderImage.getDrawable()).stop();
            loaderImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selection is decided from plan, not from deviceCount, so updatePlanSelection must run first,
     * as onClick does. Any plan other than the two three-device ones highlights the five-device
     * box.
     */
    private void updateDeviceCountUi() {
        if (plan != Plan.MONTHLY_3_DEVICES && plan != Plan.ANNUALLY_3_DEVICES) {
            deviceCount3Check.setVisibility(View.INVISIBLE);
            deviceCount5Check.setVisibility(View.VISIBLE);
            deviceCount3Layout.setBackgroundResource(R.drawable.rounded_gray_border);
            deviceCount5Layout.setBackgroundResource(R.drawable.rounded_green_border);
        } else {
            deviceCount3Check.setVisibility(View.VISIBLE);
            deviceCount5Check.setVisibility(View.INVISIBLE);
            deviceCount3Layout.setBackgroundResource(R.drawable.rounded_green_border);
            deviceCount5Layout.setBackgroundResource(R.drawable.rounded_gray_border);
        }
        // Prices are redrawn only after the billing query has filled both lists; before that, only
        // the checkmarks and borders change.
        if (purchases != null && skuDetails != null) {
            updatePriceLabels();
        }
    }

    /**
     * Like updateDeviceCountUi, this reads plan. Any plan other than the two monthly ones
     * highlights the annual box.
     */
    private void updatePeriodUi() {
        if (this.plan != Plan.MONTHLY_3_DEVICES && this.plan != Plan.MONTHLY_5_DEVICES) {
            monthCheck.setVisibility(View.INVISIBLE);
            yearCheck.setVisibility(View.VISIBLE);
            monthLayout.setBackgroundResource(R.drawable.rounded_gray_border);
            annualLayout.setBackgroundResource(R.drawable.rounded_green_border);
        } else {
            monthCheck.setVisibility(View.VISIBLE);
            yearCheck.setVisibility(View.INVISIBLE);
            monthLayout.setBackgroundResource(R.drawable.rounded_green_border);
            annualLayout.setBackgroundResource(R.drawable.rounded_gray_border);
        }
        if (purchases != null && skuDetails != null) {
            updatePriceLabels();
        }
    }

    /**
     * When any purchase is already owned, this hands off to restoreExistingPurchase and leaves the
     * labels as they are. It requires purchases and skuDetails to be non-null; both callers check
     * this or set them first.
     */
    private void updatePriceLabels() {
        if (!purchases.isEmpty()) {
            restoreExistingPurchase(false);
            return;
        }
        Log.d("Iab_ChoosePlanActivity", "updatePrices: there are " + purchases.size() + " purchases");
        // Trial-price SKUs are used when the stored trial has expired, for upgrades, or for a
        // Japanese default locale without the showTrialSku extra. Both SKUs are resolved for the
        // current deviceCount.
        boolean showTrialPrice = isTrialExpired() || shouldShowTrialPrices();
        String monthSku = billingManager.getSubscriptionIds().getMonthlySku(showTrialPrice, deviceCount);
        String yearSku = billingManager.getSubscriptionIds().getYearlySku(showTrialPrice, deviceCount);
        // A SKU whose details were not returned by the query shows "N/A" in place of a price
        // instead of failing.
        String monthPrice = BillingHelper.findSkuPrice(skuDetails, monthSku);
        if (null == monthPrice) {
            monthPrice = "N/A";
        }
        String yearPrice = BillingHelper.findSkuPrice(skuDetails, yearSku);
        if (null == yearPrice) {
            yearPrice = "N/A";
        }
        // When showTrialPrice is true the plain auto-renewal strings are used, otherwise the
        // _trial variants; each formats the price into its placeholder.
        int monthStringId = showTrialPrice ? R.string.s_month_auto_renewal : R.string.s_month_auto_renewal_trial;
        monthPriceText.setText(getString(monthStringId, monthPrice));
        int yearStringId = showTrialPrice ? R.string.s_year_auto_renewal : R.string.s_year_auto_renewal_trial;
        yearPriceText.setText(getString(yearStringId, yearPrice));
    }

    /**
     * The final else covers COUNT_5 with ANNUALLY and any other pairing. For example, COUNT_3 with
     * ANNUALLY gives ANNUALLY_3_DEVICES, and COUNT_5 with MONTHLY gives MONTHLY_5_DEVICES.
     */
    private void updatePlanSelection() {
        if (deviceCount == DeviceCount.COUNT_3 && period == Period.MONTHLY) {
            plan = Plan.MONTHLY_3_DEVICES;
        } else if (deviceCount == DeviceCount.COUNT_3 && period == Period.ANNUALLY) {
            plan = Plan.ANNUALLY_3_DEVICES;
        } else if (deviceCount == DeviceCount.COUNT_5 && period == Period.MONTHLY) {
            plan = Plan.MONTHLY_5_DEVICES;
        } else {
            plan = Plan.ANNUALLY_5_DEVICES;
        }
    }

    /**
     * The restore text's layout string is reparsed as HTML so its markup renders. Fonts must be
     * loaded before the bold face is applied to the whole activity, and the four text views are
     * set to the regular face afterwards so the bold pass does not overwrite them.
     */
    private void setupTextStyles () {
        restoreText.setText(Html.fromHtml(restoreText.getText().toString()));

        FontManager.loadFonts(this);
        FontManager.applyFontToActivity(this, FontManager.titilliumBold);

        monthPriceText.setTypeface(FontManager.titilliumRegular);
        yearPriceText.setTypeface(FontManager.titilliumRegular);
        noCommitmentText.setTypeface(FontManager.titilliumRegular);
        restoreText.setTypeface(FontManager.titilliumRegular);
    }

    /**
     * Every later method uses these fields without null checks, except the loader helpers, so this
     * must run right after setContentView.
     */
    private void bindViews() {
        monthLayout = findViewById(R.id.monthRelativeLayout);
        annualLayout = findViewById(R.id.annualRelativeLayout);
        deviceCount3Layout = findViewById(R.id.deviceCount3Container);
        deviceCount5Layout = findViewById(R.id.deviceCount5Container);
        monthPriceText = findViewById(R.id.priceMonthTextView);
        monthCheck = findViewById(R.id.selectedMonthImageView);
        deviceCount3Check = findViewById(R.id.deviceCount3ImageView);
        deviceCount5Check = findViewById(R.id.deviceCount5ImageView);
        yearPriceText = findViewById(R.id.priceYearTextView);
        yearCheck = findViewById(R.id.selectedYearImageView);
        continueButton = findViewById(R.id.continuePurchaseColorButton);
        restoreText = findViewById(R.id.restorePurchasesTextView);
        loaderImage = findViewById(R.id.loaderImageView);
        noCommitmentText = findViewById(R.id.noCommitmentTextView);
    }

    /**
     * Returns the first purchase whose getSkus() list holds the sku, or null when purchases is
     * null, empty or has no match.
     */
    private Purchase findPurchaseForSku(String sku) {
        if (null != purchases && !purchases.isEmpty()) {
            for (Purchase currentPurchase : purchases) {
                if (currentPurchase.getSkus().contains(sku)) {
                    return currentPurchase;
                }
            }
        }
        return null;
    }

    /**
     * The loader is shown before the wrapper starts, and each callback below hides it again. The
     * purchase callback serves every later launchPurchaseFlow call as well as the initial query.
     */
    private void initBillingClient() {
        setLoading(true);
        this.billingManager = new BillingClientWrapper(this, new BillingClientWrapper.PurchaseCallback() {
            @Override
            public void onPurchaseError(Integer responseCode, Integer messageResId) {
                // Response code 1 is treated as a cancellation and is logged to analytics only in
                // the upgrade flow. The toast below is shown for every error, including a
                // cancellation.
                if (responseCode != null && responseCode == 1) {
                    if (getIntent().getBooleanExtra("isUpgrade", false)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("upgrade_package", sku);
                        AnalyticsLogger.logEvent(ChoosePlanActivity.this, "upgrade_in_app_canceled", bundle);
                    }
                }
                // The wrapper may supply a specific message resource; otherwise a generic retry
                // message is shown.
                if (messageResId != null) {
                    ToastDialogFragment.Factory
                            .create(getString(messageResId), null)
                            .show(getFragmentManager(), "webrootToast");

                } else {
                    ToastDialogFragment.Factory
                            .create(getString(R.string.sorry_something_went_wrong_please_try_again_later), null)
                            .show(getFragmentManager(), "webrootToast");
                }
                setLoading(false);
            }

            @Override
            public void onPurchaseAcknowledged(List<Purchase> purchases, Purchase purchase) {
                // Replaces the shared list with the one the wrapper passes, so later restores and
                // SKU matches see the new purchase.
                ChoosePlanActivity.this.purchases = purchases;
                setLoading(false);
                Log.d("Iab_ChoosePlanActivity", "Acknowledge successful. Provisioning.");
                ToastDialogFragment.Factory
                        .create(getString(R.string.vpn_will_be_available_soon), null)
                        .show(getFragmentManager(), "webrootToast");
                AppSettings.setPurchaseDate(new Date().getTime());
                // Records the purchase time, then continues with the acknowledged purchase's token
                // and its first SKU, not the sku field chosen on screen.
                continueWithPurchase(purchase.getPurchaseToken(), purchase.getSkus().get(0), false);
            }
        });
        // Setup result: the failure path offers only closing the screen, and the success path
        // fills the shared lists and redraws prices.
        billingManager.queryPurchasesAsync(new BillingClientWrapper.QueryCallback() {
            @Override
            public void onQueryFailed(final Integer responseCode) {
                setLoading(false);
                Log.e("Iab_ChoosePlanActivity", "Failed to query inventory: " + responseCode);
                // The response code is formatted into the message, and tapping the toast finishes
                // the activity because nothing on this screen works without inventory.
                ToastDialogFragment.Factory
                        .create(getString(R.string.failed_to_query_inventory_s, String.valueOf(responseCode)),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                }
                        )
                        .show(getFragmentManager(), "webrootToast");
            }

            @Override
            public void onQueryFinished(List<SkuDetails> skuDetails, List<Purchase> purchases) {
                Log.d("Iab_ChoosePlanActivity", "Setup successful");
                setLoading(false);
                // Both lists are stored before updatePriceLabels runs, since it reads them without
                // null checks.
                ChoosePlanActivity.this.skuDetails = skuDetails;
                ChoosePlanActivity.this.purchases = purchases;
                updatePriceLabels();
                // The skipChoosingPlan extra continues with the first owned purchase and isLogin
                // set to true; with no purchases, restoreExistingPurchase does nothing and the
                // screen stays open.
                if (getIntent().hasExtra("skipChoosingPlan")) {
                    restoreExistingPurchase(true);
                }
            }
        });
    }

    /**
     * True for upgrades, or when the default language is "ja" and the showTrialSku extra was not
     * set. For example, an upgrade in any locale gives true, and a "ja" locale with showTrialSku
     * gives false.
     */
    private boolean shouldShowTrialPrices() {
        return isUpgrade || (Locale.getDefault().getLanguage().equals("ja") && !showTrialSku);
    }

    /**
     * Each retry lowers the count by one. Starting from 2 in restorePurchases, a run of 5xx
     * responses makes at most three validate calls in total, with 2, 1 and 0 left.
     */
    private void retryValidateOrder(final String packageName, final String token, final int retryCount) {
        validateOrderWithRetry(packageName, token, retryCount - 1);
    }

    /**
     * Throws because reading and parsing the error body can fail; any exception from here goes to
     * the RxJava subscriber's error handling. Arguments follow validateOrderWithRetry's
     * package-name-first order.
     */
    private void handleValidateResponse(int retryCount, final String packageName, final String token, Response<ValidateOrderResponse> r) throws Exception {
        if (r.isSuccessful()) {
            // A successful validation means an account already holds this order, so the login
            // screen opens prefilled with the returned email.
            ChooseScreenLauncher.startLoginActivityWithData(this, r.body().getEmail());
        } else if (r.code() >= 500 && r.code() <= 599) { // 5xx errors (server error)
            if (retryCount > 0) {
                //retry in 10 seconds
                new Handler().postDelayed(() -> {
                    retryValidateOrder(packageName, token, retryCount);
                }, 10 * 1000);
            }
        } else if (r.code() == 404) {
            Log.e("Iab_ChoosePlanActivity", "Purchase restored: " + packageName);
            AppSettings.setPurchaseDate(new Date().getTime());
            ChoosePlanActivity.this.continueWithPurchase(token, packageName, false);
        } else {
            // Uses the error body's JSON "message" field, falling back to the status code. For
            // example, a 403 whose body has no message shows "403".
            String errMessage = new JSONObject(r.errorBody().string())
                    .optString("message", Integer.toString(r.code()));
            setLoading(false);
            ToastDialogFragment.Factory
                    .create(getString(R.string.error_restoring_purchases, errMessage), null)
                    .show(getFragmentManager(), "webrootToast");
        }
    }

    /**
     * Called for transport or processing errors from the validate request; shows a generic error
     * and hides the loader.
     */
    private void handleValidateFailure(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        setLoading(false);
        ToastDialogFragment.Factory
                .create(getString(R.string.unknown_error), null)
                .show(getFragmentManager(), "webrootToast");
    }

    /**
     * Both the null VPN and any live VPN are stopped before the session check, which is then made
     * with the stored session token. retryCount starts at 1; each 500 response sleeps ten seconds
     * and recurses, so the calls run with 1, 2 and 3, and at 3 the main screen opens unexpired.
     */
    private void verifyLicenseWithRetry(final int retryCount) {
        String securityToken = AppSettings.getSessionToken();
        VpnConnectionUtils.stopNullVpn(this);
        VpnConnectionUtils.disconnectVpn(this);
        Callback<Void> checkLoginCallback = new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                ChoosePlanActivity.this.setLoading(false);
                // On success, the trial flag, VPN credentials, user record and expiry come from
                // the stored settings and the response headers before the main screen opens with
                // the header's expired state.
                if (response.isSuccessful()) {
                    Application.preferences.edit()
                            .putBoolean("trial", ApiHelper.isTrialAccount(response.headers())).apply();
                    VpnLaunchHelper.getInstance().setUsername(AppSettings.getUsername());
                    VpnLaunchHelper.getInstance().setPassword(AppSettings.getSecretKey());
                    Application.checkedConnectivity = true;
                    AccountStore.getInstance(ChoosePlanActivity.this)
                            .updateUser(ChoosePlanActivity.this, AppSettings.getUsername());
                    AccountStore.getInstance(ChoosePlanActivity.this)
                            .parseExpiryHeader(response.headers());
                    AppSettings.setHadFreeTrial();
                    ChooseScreenLauncher.startMainActivity(ChoosePlanActivity.this,
                            true, ApiHelper.isAccountExpired(response.headers()), false);
                } else {
                    // Status codes other than 401 and 500 fall through without a case, leaving
                    // only the loader hidden.
                    switch (response.code()) {
                        case 401:
                            final String isAccountExpiredStr = response.headers().get("X-SVPNAPI-Account-Expired");
                            // A missing or "False" expiry header on 401 means the session itself
                            // is rejected, so the stored session token and JWT are cleared, both
                            // logout paths run and the login screen opens.
                            if (isAccountExpiredStr == null || "False".equalsIgnoreCase(isAccountExpiredStr)) {
                                AppSettings.setSessionToken(null, true);
                                AppSettings.setJwt(null, true);
                                ApiHelper.logOut(ChoosePlanActivity.this, false);
                                LogoutHelper.logout(ChoosePlanActivity.this, false, false);
                                ChooseScreenLauncher.startLoginActivityDefault(ChoosePlanActivity.this, true, false);
                                break;
                            } else if ("True".equalsIgnoreCase(isAccountExpiredStr)) {
                                Application.checkedConnectivity = true;
                                AccountStore.getInstance(ChoosePlanActivity.this)
                                        .updateUser(ChoosePlanActivity.this, AppSettings.getUsername());
                                Application.preferences.edit()
                                        .putBoolean("trial", ApiHelper.isTrialAccount(response.headers())).apply();
                                ChooseScreenLauncher.startMainActivity(ChoosePlanActivity.this, true, true, false);
                                break;
                            }
                            // any other expiry header value is retried like a server error
                        case 500:
                            if (retryCount < 3) {
                                SystemClock.sleep(10 * 1000);
                                ChoosePlanActivity.this.verifyLicenseWithRetry(retryCount + 1);
                            } else {
                                ChooseScreenLauncher.startMainActivity(ChoosePlanActivity.this, true, false, false);
                            }
                            break;
                    }
                }
            }

            // A failed request is reported as a connectivity problem, and dismissing the alert
            // sends the user to login.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                ChoosePlanActivity.this.setLoading(false);
                Log.d(TAG, "onFailure");
                Log.d(TAG, t.getLocalizedMessage());
                DialogUtils.showAlertDialog(ChoosePlanActivity.this, R.string.no_internet_connection,
                        R.string.please_check_your_connection, R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChooseScreenLauncher.startLoginActivity(ChoosePlanActivity.this);
                            }
                        });
            }
        };
        // Both callback methods run setLoading(false) first, so the loader is hidden whatever the
        // outcome.
        BraveTroClient.getInstance().checkLogin(securityToken, checkLoginCallback);
    }

    /**
     * The disposable returned by subscribe is not kept, which is what this lint suppression
     * covers. Posts the purchase token with the license code from the stored JWT, the stored
     * username, the SKU and the store name "google_store", along with the configuration's
     * language. A 500 sleeps ten seconds and retries; starting from 1 that gives attempts 1, 2 and
     * 3 before the error is shown.
     */
    @SuppressLint("CheckResult")
    private void registerOrRenewLicense(final String packageName, final String purchaseData, final int retryCount) {
        setLoading(true);
        String token = AppSettings.getJwt();
        // JwtData parses the license code out of the stored JWT, so this flow assumes a JWT is
        // already saved from sign-in.
        String licenseCode = new JwtData(token).getLicenseCode();
        String email = AppSettings.getUsername();
        Consumer<? super Response<RegisterResponse>> onNext;
        Consumer<Throwable> onError;

        onNext = new Consumer<Response<RegisterResponse>>() {
            @Override
            public void accept(Response<RegisterResponse> r) throws IOException {
                Log.d("IT", "Response: " + r);
                Log.d("IT", "Response code: " + r.code());
                // 201 means the license was registered or renewed, so the session is checked next
                // to refresh the account state.
                switch (r.code()) {
                    case 201:
                        verifyLicenseWithRetry(1);
                        break;
                    case 500:
                        if (retryCount < 3) {
                            SystemClock.sleep(10 * 1000);
                            registerOrRenewLicense(packageName, purchaseData, retryCount + 1);
                        } else {
                            setLoading(false);
                            // After the last retry, the error body is parsed as a
                            // RegisterResponse, and its code and message are translated through
                            // ErrorMessages. Without a body, the loader is hidden and no message
                            // is shown.
                            ResponseBody errorResponseBody = r.errorBody();
                            if (null != errorResponseBody) {
                                String errorBody = errorResponseBody.string();
                                if (null != errorBody) {
                                    RegisterResponse errorResponse = new Gson().fromJson(errorBody, RegisterResponse.class);
                                    String translatedMessage = ErrorMessages.getInstance()
                                            .getMessage(errorResponse.getCode(), errorResponse.getMessage(), ChoosePlanActivity.this);
                                    ToastDialogFragment.Factory
                                            .create(translatedMessage, null)
                                            .show(getFragmentManager(), "webrootToast");
                                }
                            }
                        }
                        break;
                    // Any other status is logged to analytics with the raw error body before the
                    // same translation. A missing body, or a body that reads as null, shows the
                    // bad-request toast instead.
                    default:
                        setLoading(false);
                        ResponseBody errorResponseBody = r.errorBody();
                        if (null != errorResponseBody) {
                            String errorBody = errorResponseBody.string();
                            if (null != errorBody) {
                                Bundle params = new Bundle();
                                params.putString("signup_err_desc", errorBody);
                                AnalyticsLogger.logEvent(ChoosePlanActivity.this, "sign_up_error", params);
                                Log.e(TAG, errorBody);
                                RegisterResponse errorResponse = new Gson().fromJson(errorBody, RegisterResponse.class);
                                String translatedMessage = ErrorMessages.getInstance()
                                        .getMessage(errorResponse.getCode(), errorResponse.getMessage(), ChoosePlanActivity.this);
                                ToastDialogFragment.Factory
                                        .create(translatedMessage, null)
                                        .show(getFragmentManager(), "webrootToast");
                            } else {
                                showBadRequestError();
                            }
                        } else {
                            showBadRequestError();
                        }
                }
            }
        };
        // Stream errors show their localized message. When that message mentions 401, a hint to
        // verify the account through the emailed link is appended.
        onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                setLoading(false);
                String errMessage = throwable.getLocalizedMessage();
                if (errMessage.contains("401")) {
                    errMessage += "\n\n" + getString(R.string.please_verify_your_account_by_clicking_a_link_in_your_inbox);
                }
                ToastDialogFragment.Factory
                        .create(errMessage, null)
                        .show(getFragmentManager(), "webrootToast");
            }
        };
        // The request runs on the IO scheduler and both consumers run on the main thread, which
        // the toasts and view updates in them require.
        ApiClientHolder.getApiService()
                .register(
                        UrlConfig.getInAppPurchaseOrdersUrl(AppSettings.getApiConfigType()),
                        new RegisterRenewRequest(purchaseData, licenseCode, email, packageName, "google_store"),
                        getResources().getConfiguration().locale.getLanguage())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }

    /**
     * Only the first owned purchase is validated, starting with two retries. With none, the
     * support link is built into the "can't find record" message.
     */
    private void restorePurchases() {
        setLoading(true);
        if (null != purchases && !purchases.isEmpty()) {
            Purchase purchase = purchases.get(0);
            validateOrderWithRetry(purchase.getSkus().get(0), purchase.getPurchaseToken(), 2);
        } else {
            setLoading(false);
            final String supportUrl = LinkProvider.getSupportLink(this);
            CharSequence resultText = LinkedTextBuilder.buildLinkedText(
                    ChoosePlanActivity.this,
                    R.string.cant_find_record_of_purchase,
                    new String[]{supportUrl}
            );
            ToastDialogFragment.Factory
                    .create(resultText, null)
                    .show(getFragmentManager(), "webrootToast");
        }
    }

    /**
     * Shared by the first validate call and every retry. Responses and errors are delivered on the
     * main thread to handleValidateResponse and handleValidateFailure.
     */
    private void validateOrderWithRetry(final String packageName, final String token, final int retryCount) {
        ApiClientHolder.getApiService()
                .validateOrder(new ValidateOrderRequest(packageName, token))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(r -> handleValidateResponse(retryCount, packageName, token, r),
                        throwable -> handleValidateFailure(throwable));
    }

    /**
     * Argument order is token first, then sku. validateOrderWithRetry and handleValidateResponse
     * take the package name first, so callers swap them: restorePurchases passes getSkus().get(0)
     * as the package name and getPurchaseToken() as the token. Upgrades go straight to
     * registration with retry count 1; other flows open the register screen with request code
     * 12121.
     */
    public void continueWithPurchase(final String token, final String sku, final boolean isLogin) {
        // Upgrades skip the register screen because the user is already signed in;
        // registerOrRenewLicense reads the stored JWT and username.
        if (isUpgrade) {
            registerOrRenewLicense(sku, token, 1);
        } else {
            ChooseScreenLauncher.startRegisterActivity(this, token, sku, isLogin, 12121);
        }
    }

    @Override
    public void onBackPressed() {
        // getCallingActivity is non-null only when this screen was started for a result. The skip
        // flag is stored only when DispatchActivity was the caller.
        if (getCallingActivity() != null) {
            String callerClassName = getCallingActivity().getClassName();
            if (DispatchActivity.class.getName().equals(callerClassName)) {
                AppSettings.setPlanSelectionSkipped(true);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each selection case sets one dimension, recomputes plan and then redraws, in that order,
        // because the redraw reads plan.
        switch (v.getId()) {
            case R.id.monthRelativeLayout:
                period = Period.MONTHLY;
                updatePlanSelection();
                updatePeriodUi();
                break;
            case R.id.annualRelativeLayout:
                period = Period.ANNUALLY;
                updatePlanSelection();
                updatePeriodUi();
                break;
            case R.id.deviceCount3Container:
                deviceCount = DeviceCount.COUNT_3;
                updatePlanSelection();
                updateDeviceCountUi();
                break;
            case R.id.deviceCount5Container:
                deviceCount = DeviceCount.COUNT_5;
                updatePlanSelection();
                updateDeviceCountUi();
                break;
            case R.id.continuePurchaseColorButton:
                setLoading(true);
                // The purchase SKU uses shouldShowTrialPrices alone, without the trial-expiry
                // check that updatePriceLabels adds, and follows the current plan.
                sku = billingManager.getSubscriptionIds().getSkuForPlan(shouldShowTrialPrices(), plan);
                if (getIntent().getBooleanExtra("isUpgrade", false)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("upgrade_package", sku);
                    AnalyticsLogger.logEvent(this, "upgrade_package_selected", bundle);
                } else {
                    AnalyticsLogger.logEvent(this, "confirm_plan", null);
                }
                // If the chosen SKU is already owned, its token is reused and the billing flow is
                // not launched. The loader shown above stays on while continueWithPurchase takes
                // over.
                Purchase existingPurchase = findPurchaseForSku(sku);
                if (null != existingPurchase) {
                    Log.e("Iab_ChoosePlanActivity", "Existing purchase requested: " + existingPurchase);
                    AppSettings.setPurchaseDate(new Date().getTime());
                    continueWithPurchase(existingPurchase.getPurchaseToken(), sku, false);
                } else {
                    // Only launch failures come back here; a completed purchase arrives through
                    // the wrapper's onPurchaseAcknowledged callback set in initBillingClient.
                    billingManager.launchPurchaseFlow(skuDetails, sku, new BillingClientWrapper.SimpleCallback() {
                        @Override
                        public void onFailure(Integer responseCode) {
                            if (responseCode != null && responseCode == 1) {
                                if (getIntent().getBooleanExtra("isUpgrade", false)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("upgrade_package", sku);
                                    AnalyticsLogger.logEvent(ChoosePlanActivity.this, "upgrade_in_app_canceled", bundle);
                                }
                            }
                            setLoading(false);
                            ToastDialogFragment.Factory
                                    .create(getString(R.string.sorry_something_went_wrong_please_try_again_later), null)
                                    .show(getFragmentManager(), "webrootToast");
                        }
                    });
                }
                break;
            // As the last case it needs no break.
            case R.id.restorePurchasesTextView:
               restorePurchases();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_plan);

        Intent intent = getIntent();

        // Both extras must be read before initBillingClient, because the billing callbacks and the
        // price logic consult isUpgrade and showTrialSku.
        isUpgrade = intent.getBooleanExtra("isUpgrade", false);
        showTrialSku = intent.getBooleanExtra("showTrialSku", false);
        bindViews();
        bindClickListeners();
        initBillingClient();
        setupTextStyles();

        // The default selection is set after billing starts. The two redraws below skip the price
        // update until the query has stored its lists, and onQueryFinished then draws the prices
        // itself.
        deviceCount = DeviceCount.COUNT_3;
        period = Period.ANNUALLY;
        plan = Plan.ANNUALLY_3_DEVICES;
        updateDeviceCountUi();
        updatePeriodUi();

        // Adds underlining while keeping the text view's other paint flags.
        restoreText.setPaintFlags(restoreText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The on-screen back arrow shares onBackPressed, so it also records a skipped plan
        // selection for DispatchActivity.
        findViewById(R.id.chooseBackImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The billing connection is ended here and the field is nulled.
        if (billingManager != null) {
            billingManager.endConnection();
            billingManager = null;
        }
    }

    /**
     * A stored timestamp of 0 means no trial expiry is recorded, and the method returns false.
     * Otherwise the trial counts as expired only once the current time passes the stored value
     * plus 10080000 ms; with a stored value of T, a time of T + 10080001 returns true.
     */
    public boolean isTrialExpired() {
        long trialExpirationTimestamp = AppSettings.getTrialExpirationTimestamp();
        if (trialExpirationTimestamp != 0) {
            long nowTimestamp = new Date().getTime();
            return nowTimestamp > trialExpirationTimestamp + 10080000L;
        }
        return false;
    }
}
