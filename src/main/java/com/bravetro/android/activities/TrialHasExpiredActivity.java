/*
 * Lets the user pick a monthly or annual plan, fills in their prices from the billing helper, and
 * hands the chosen SKU to that helper. onCreate builds the helper, and the callback that runs when
 * the helper reports setup registers a purchase broadcast receiver and queries prices. The
 * continue button sends the SKU with request code 10002 and payloadHash. The answer comes back
 * through onActivityResult and purchaseFinishedListener, which checks the payload and opens the
 * main activity. Each of these paths shows the shared loader at its start, and the failure paths
 * hide it again.
 */
package com.bravetro.android.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.activities.billing.Plan;
import com.bravetro.android.billing.BillingReceiver;
import com.bravetro.android.billing.IabException;
import com.bravetro.android.billing.IabHelper;
import com.bravetro.android.billing.IabResult;
import com.bravetro.android.billing.Inventory;
import com.bravetro.android.billing.Purchase;
import com.bravetro.android.billing.SkuDetails;
import com.bravetro.android.dialogs.ToastDialogFragment;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.DialogUtils;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.wifisecurity.R;

import java.util.ArrayList;

public class TrialHasExpiredActivity extends BaseActivity implements View.OnClickListener, BillingReceiver.Listener {

    private static final String TAG = TrialHasExpiredActivity.class.getSimpleName();

    /**
     * Stays null unless helper setup reports success, because only that branch creates and
     * registers it.
     */
    private BillingReceiver billingReceiver;

    private ImageView monthSelectedImage;
    private ImageView annualSelectedImage;
    private RelativeLayout monthLayout;
    private RelativeLayout annualLayout;
    private TextView monthText;
    private TextView annualText;
    private TextView monthPriceText;
    private TextView annualPriceText;
    private TextView didYouText;
    private ColorButton continueButton;

    private IabHelper iabHelper;

    /**
     * Only MONTHLY_3_DEVICES and ANNUALLY_3_DEVICES are handled; any other value makes both
     * updatePlanSelection and the continue button do nothing.
     */
    private Plan selectedPlan;

    private String base64EncodedPublicKey;
    /**
     * Sent with each purchase request and compared for exact equality in verifyPurchase.
     */
    private String payloadHash;
    private ImageView loaderImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_has_expired);

        // Flag 0 is Base64.DEFAULT, which ends the output with a newline, so the payload that
        // comes back with a purchase must match this exact string, newline included.
        payloadHash = new String(Base64.encode(AppSettings.getUsername().getBytes(), 0));

        monthLayout = (RelativeLayout) findViewById(R.id.monthRelativeLayout);
        monthText = (TextView) findViewById(R.id.monthTextView);
        monthPriceText = (TextView) findViewById(R.id.priceMonthTextView);
        monthSelectedImage = (ImageView) findViewById(R.id.selectedMonthImageView);

        annualLayout = (RelativeLayout) findViewById(R.id.annualRelativeLayout);
        annualText = (TextView) findViewById(R.id.annualTextView);
        annualPriceText = (TextView) findViewById(R.id.priceYearTextView);
        annualSelectedImage = (ImageView) findViewById(R.id.selectedYearImageView);

        continueButton = (ColorButton) findViewById(R.id.continuePurchaseColorButton);
        loaderImage = (ImageView) findViewById(R.id.loaderImageView);
        didYouText = (TextView) findViewById(R.id.didYouTextView);

        annualLayout.setOnClickListener(this);
        monthLayout.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        didYouText.setOnClickListener(this);

        // Billing setup starts before the fonts and the default plan are applied, so the loader
        // appears first and the annual plan is shown as selected on the first draw.
        setupBilling();
        setupFonts();

        selectedPlan = Plan.ANNUALLY_3_DEVICES;
        updatePlanSelection();
    }

    private void setupFonts() {
        FontManager.loadFonts(this);
        FontManager.applyFontToActivity(this, FontManager.titilliumRegular);
        monthPriceText.setTypeface(FontManager.titilliumBold);
        annualPriceText.setTypeface(FontManager.titilliumBold);

        didYouText.setTypeface(FontManager.titilliumRegular);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.monthRelativeLayout:
                    selectedPlan = Plan.MONTHLY_3_DEVICES;
                    updatePlanSelection();
                    break;
                case R.id.annualRelativeLayout:
                    selectedPlan = Plan.ANNUALLY_3_DEVICES;
                    updatePlanSelection();
                    break;
                case R.id.continuePurchaseColorButton:
                    // The loader shown here is hidden in onActivityResult or in
                    // purchaseFinishedListener once the request returns.
                    setLoading(true);

                    if (selectedPlan == Plan.MONTHLY_3_DEVICES) {
                        // Request code 10002 is the only code onActivityResult handles;
                        // payloadHash goes with the request for the check in verifyPurchase.
                        iabHelper.a(this, "com.webroot.vpn.android.monthly", 10002, purchaseFinishedListener,
                                payloadHash);
                    } else if (selectedPlan == Plan.ANNUALLY_3_DEVICES) {
                        iabHelper.a(this, "com.webroot.vpn.android.annually", 10002, purchaseFinishedListener,
                                payloadHash);
                    }
                    break;
                case R.id.didYouTextView:
                    DialogUtils.showSupportDialog(this, true, false);
                    break;
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The failure is only logged; the user sees no message.
            Log.d(TAG, getString(R.string.error_launching_purchase_flow));
        }
    }

    // Updates the UI showing which plan is selected
    private void updatePlanSelection() {
        // The chosen plan gets a visible tick and a green border, the other a gray border and an
        // INVISIBLE tick, which still keeps its layout space.
        if (selectedPlan == Plan.MONTHLY_3_DEVICES) {
            monthSelectedImage.setVisibility(View.VISIBLE);
            annualSelectedImage.setVisibility(View.INVISIBLE);
            monthLayout.setBackgroundResource(R.drawable.rounded_green_border);
            annualLayout.setBackgroundResource(R.drawable.rounded_gray_border);
        } else if (selectedPlan == Plan.ANNUALLY_3_DEVICES) {
            monthSelectedImage.setVisibility(View.INVISIBLE);
            annualSelectedImage.setVisibility(View.VISIBLE);
            monthLayout.setBackgroundResource(R.drawable.rounded_gray_border);
            annualLayout.setBackgroundResource(R.drawable.rounded_green_border);
        }
    }

    private void setLoading(boolean loading) {
        if (loading) {
            showLoader();
        } else {
            hideLoader();
        }
    }

    private void showLoader() {
        // The drawable is cast to AnimationDrawable, so any other drawable on this view would
        // throw ClassCastException here and in hideLoader.
        if (loaderImage != null) {
            loaderImage.setVisibility(View.VISIBLE);
            ((AnimationDrawable) loaderImage.getDrawable()).start();
        }
    }

    private void hideLoader() {
        if (loaderImage != null) {
            ((AnimationDrawable) loaderImage.getDrawable()).stop();
            // The animation is stopped before the view is hidden.
            loaderImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queries the inventory for the monthly and annual SKUs and updates the
     * prices on the UI thread.
     *
     * @return null on success, otherwise the failure result
     */
    private IabResult queryInventory() {
        // Stays null unless IabException is thrown, so the setup callback treats null as success.
        IabResult result = null;
        // Query for all our SKUs
        ArrayList<String> moreSkus = new ArrayList<String>();
        moreSkus.add("com.webroot.vpn.android.monthly");
        moreSkus.add("com.webroot.vpn.android.annually");

        // Passed to the helper together with moreSkus; the two plan SKUs appear only in moreSkus.
        ArrayList<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add("test");

        try {
            // Failure is reported by throwing IabException, whose result becomes this method's
            // return value.
            final Inventory inventory = iabHelper.a(true, additionalSkuList, moreSkus);

            // Posting through runOnUiThread keeps the label updates on the main thread whichever
            // thread this method runs on.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updatePrices(inventory);
                }
            });
        } catch (IabException i) {
            Log.d(TAG, i.getLocalizedMessage());
            result = i.getResult();
        }

        return result;
    }

    /**
     * Gets the pricing information of each SKU from the Inventory and sets
     * the corresponding price text fields.
     *
     * @param inventory Google Play inventory that contains SKU details
     */
    private void updatePrices(final Inventory inventory) {
        Log.d(TAG, "updatePrices");

        Log.d(TAG, "" + inventory.a().size());

        // Get details of each one of our in-app billing offering from Google Play
        SkuDetails skuDetailsMonthly = inventory.a("com.webroot.vpn.android.monthly");
        SkuDetails skuDetailsAnnual = inventory.a("com.webroot.vpn.android.annually");

        // Update the UI
        monthPriceText.setText(getString(R.string.s_month_auto_renewal, skuDetailsMonthly.b()));
        annualPriceText.setText(getString(R.string.s_year_auto_renewal, skuDetailsAnnual.b()));
    }

    private void setupBilling() {
        // Every branch of the setup callback below hides this loader again.
        setLoading(true);
        base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArvtSxaVj5pZuiFWWBUjvAtiQId5LzXTSPiQJqtVjUSGwl31trfEMyTq7Al1ZK50UU1cBOS7DGpdSKZlDJkZ+gQ97uJfaMKzcqaCgtkPU13+JVP3hyzNrkBLXBx9ywOJCual0RE5fNtRTxeotoH1sVo87IbzH0tKMv9TKWOqp/CL+JvuIb7jsAep38d0J6pjBePy7N+mbkBs+MbI/UiFFcAnWs74MtSmHExavBoC3IVQ6GnHKyIBJ4F7dkIGHvuFNtLu0ACgHCOfbRqP7rcbvdnVK8r14X2RPoEibjPCJN589z6SDnkMCy3p22SPKFF9fCb2UXXB0J3K+Q67kX2spTwIDAQAB";
        // The key string above goes only to this constructor.
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.a(true);
        // Set up the in-app billing process
        iabHelper.a(new IabHelper.d() {

            @Override
            public void a(IabResult result) {
                // When result.c() is false, the loader is hidden and a toast built from
                // IabHelper.b(result.a()) is shown. The method then returns without registering
                // the receiver or querying prices.
                if (!result.c()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    String errorMessage = IabHelper.b(result.a());
                    setLoading(false);
                    ToastDialogFragment.Factory.create(getString(R.string.problem_setting_up_s, errorMessage),
                            null)
                            .show(getFragmentManager(), "webrootToast");
                    return;
                }
                // Register a receiver for purchase update broadcasts
                billingReceiver = new BillingReceiver(TrialHasExpiredActivity.this);
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(billingReceiver, filter);
                // Query the inventory
                IabResult result2 = queryInventory();
                // A non-null result means the query threw; its string form is put into the toast.
                if (result2 == null) {
                    Log.d(TAG, "Setup successful");
                    setLoading(false);
                } else {
                    setLoading(false);
                    Log.e(TAG, "Failed to query inventory: " + result2);
                    ToastDialogFragment.Factory.create(getString(R.string.failed_to_query_inventory_s, result2),
                            null).show(getFragmentManager(), "webrootToast");
                }
            }
        });
    }

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    IabHelper.e queryInventoryListener = new IabHelper.e() {

        @Override
        public void a(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Quit if the helper is gone
            if (iabHelper == null) {
                setLoading(false);
                return;
            }
            // Is it a failure?
            if (result.d()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                setLoading(false);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            updatePrices(inventory);
        }
    };

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyPurchase(Purchase purchase) {
        // The check is plain string equality between purchase.c() and payloadHash, which onCreate
        // sets before any purchase can start.
        String payload = purchase.c();
        return payloadHash.equals(payload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored entirely, and super.onActivityResult is not called for
        // them.
        if (requestCode == 10002) {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
            if (iabHelper == null) {
                return;
            }
            if (resultCode == RESULT_OK) {
                // Obtain the info
                final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // Save it
                SharedPreferences inAppPrefs = getSharedPreferences("in_app", 0);
                inAppPrefs.edit().putString("data", purchaseData).putString("signature", dataSignature).apply();
                Log.i(TAG, "Purchase data received.");
                Log.i(TAG, "Purchase signature received.");

                // When iabHelper.a returns false the result goes to the superclass; either way the
                // loader is hidden afterwards.
                if (!iabHelper.a(requestCode, resultCode, data))  // Pass on the activity result to the helper for handling
                {
                    // Not handled by the helper
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
                setLoading(false);
            } else {
                Log.d(TAG, "onActivityResult: resultCode = " + resultCode);
                // For any non-OK code, for example RESULT_CANCELED (0), nothing is read from the
                // intent; iabHelper.c() is called and the loader hidden.
                iabHelper.c();
                setLoading(false);
            }
        }
    }

    /**
     * Callback for when a purchase is finished
     */
    IabHelper.c purchaseFinishedListener = new IabHelper.c() {

        @Override
        public void a(IabResult result, Purchase purchase) {
            // Checks run in order: helper present, result.d() false, payload matches. Each failure
            // hides the loader and returns before any thank-you toast or navigation.
            Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // Quit if the helper is gone
            if (iabHelper == null) {
                setLoading(false);
                return;
            }

            if (result.d()) {
                Log.e(TAG, "Error purchasing: " + result);
                String errorMessage = IabHelper.b(result.a());
                ToastDialogFragment.Factory.create(errorMessage, null).show(getFragmentManager(), "webrootToast");
                setLoading(false);
                return;
            }
            if (!verifyPurchase(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                ToastDialogFragment.Factory.create(getString(R.string.error_purchasing), null)
                        .show(getFragmentManager(), "webrootToast");
                setLoading(false);
                return;
            }

            Log.e(TAG, "Purchase successful.");
            Log.e(TAG, "Purchase is " + purchase.b());
            // A SKU other than these two gets no toast but still leads to navigation below.
            switch (purchase.b()) {
                case "com.webroot.vpn.android.annually":
                    ToastDialogFragment.Factory.create(getString(R.string.thank_you_annually), null).show(getFragmentManager(),
                            "webrootToast");
                    break;
                case "com.webroot.vpn.android.monthly":
                    ToastDialogFragment.Factory.create(getString(R.string.thank_you_monthly), null).show(getFragmentManager(),
                            "webrootToast");
                    break;
            }

            // The Handler is bound to the current thread's Looper and starts the main activity
            // with flags true, false, false after 500 ms; the loader is left as is on this path.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChooseScreenLauncher.startMainActivity(TrialHasExpiredActivity.this, true, false, false);
                }
            }, 500);
        }
    };

    @Override
    public void onReceivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Uses the listener-based query; if the helper throws IabAsyncInProgressException,
            // this refresh is only logged and skipped.
            iabHelper.a(queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    public void onBackPressed() {
    }
}
