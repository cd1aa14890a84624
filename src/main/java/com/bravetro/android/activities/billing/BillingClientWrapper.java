/*
 * Wraps one BillingClient for an activity and drives three flows: querying subscription details
 * with owned purchases, launching a purchase, and acknowledging new purchases. Each flow calls
 * startConnection with its own state listener and continues only after setup returns OK, so
 * callers never connect first. Finished purchases come back to onPurchasesUpdated, which picks one
 * and starts an AcknowledgeFlow. Package-private fields let the helper flow classes reach the
 * client, the callback and the SKU ids, and all caller callbacks go through runOnUiThread.
 */
package com.bravetro.android.activities.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.bravetro.android.AppSettings;
import com.webroot.mobile.wifisecurity.R;

import java.util.List;

public class BillingClientWrapper implements PurchasesUpdatedListener {
    private final Activity activity;
    /**
     * Shared by this class and the acknowledge classes; error calls carry a billing response code,
     * a string resource id or both, with null where one is absent.
     */
    final PurchaseCallback listener;
    final BillingClient billingClient;
    final SubscriptionIds subscriptionIds;
    /* Base64 of the username, expected on authentic purchases. */
    private final String encodedAccountId;

    public interface PurchaseCallback {
        void onPurchaseAcknowledged(List<Purchase> purchaseList, Purchase purchase);
        void onPurchaseError(Integer billingResult, Integer resourceId);
    }

    public interface QueryCallback {
        void onQueryFinished(List<SkuDetails> skuDetailsList, List<Purchase> purchaseList);
        void onQueryFailed(Integer billingResultCode);
    }

    public interface SimpleCallback {
        void onFailure(Integer billingResultCode);
    }

    public BillingClientWrapper(Activity activity, PurchaseCallback listener) {
        this.activity = activity;
        this.listener = listener;
        // The wrapper registers itself as the purchases-updated listener, so every purchase made
        // through this client ends in onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        ConfigResponse.Data.Config config = AppSettings.getConfig();

        // Only the first trial id is tested: when it is present all eight ids are read from the
        // config, otherwise all eight built-in ids are used.
        if (config.getWr_android_trial_sub1() != null) {
            subscriptionIds = new SubscriptionIds(config);
        }
        else {
            subscriptionIds = new SubscriptionIds();
        }

        // isAuthenticPurchase compares this exact string, encoded with the platform Base64 DEFAULT
        // flags, with each purchase's account identifier.
        encodedAccountId = new String(Base64.encode(AppSettings.getUsername().getBytes(),
                Base64.DEFAULT));
    }

    public SubscriptionIds getSubscriptionIds() {
        return subscriptionIds;
    }

    final void runOnUiThread(Runnable r) {
        activity.runOnUiThread(r);
    }

    private void reportBillingFailure(BillingResult result) {
        listener.onPurchaseError(result.getResponseCode(), null);
    }

    private void reportGenericError() {
        listener.onPurchaseError(null, R.string.sorry_something_went_wrong_please_try_again_later);
    }

    final boolean isAuthenticPurchase(Purchase purchase) {
        String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        // equals is called on the stored string, so a null account id on the purchase gives false
        // instead of an exception.
        return encodedAccountId.equals(accountId);
    }

    /* Only the first purchased, not yet acknowledged purchase gets acknowledged. */
    private void acknowledgePurchases(List<Purchase> purchases) {
        // Limits each pass to one acknowledge flow; with three purchased, unacknowledged entries,
        // only the first starts a connection and the other two are logged and skipped.
        boolean foundUnacknowledged = false;

        for (final Purchase purchase : purchases) {
            // 1 is the billing library's purchased state; pending or unspecified purchases are not
            // acknowledged.
            if (purchase.getPurchaseState() != 1) {
                Log.w("BillingClientWrapper", "Skipping non-purchased state: " + purchase.getPurchaseState());
                continue;
            }

            if (purchase.isAcknowledged()) {
                Log.w("BillingClientWrapper", "Skipping, purchase already acknowledged");
                continue;
            }

            if (foundUnacknowledged) {
                Log.w("BillingClientWrapper", "Skipping, already found one non-acknowledged purchase");
                continue;
            }
            foundUnacknowledged = true;

            Log.i("BillingClientWrapper", "Going to acknowledge purchase, token=" + purchase.getPurchaseToken()
                    + ", time=" + purchase.getPurchaseTime());
            billingClient.startConnection(new AcknowledgeFlow(this, purchase, purchases));

        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK code, a user cancel included, is passed on as the raw code with no message.
        if (billingResult.getResponseCode() != 0) {
            Log.w("BillingClientWrapper", "onPurchasesUpdated failed: code=" + billingResult.getResponseCode()
                    + ", debug-message=" + billingResult.getDebugMessage());
            runOnUiThread(() -> reportBillingFailure(billingResult));
            return;
        }

        // An OK result without purchases is still reported as an error, with the generic message.
        if (purchases == null || purchases.isEmpty()) {
            Log.i("BillingClientWrapper", "onPurchasesUpdated: list is null or empty");
            runOnUiThread(this::reportGenericError);
            return;
        }

        Log.i("BillingClientWrapper", "onPurchasesUpdated: success");
        acknowledgePurchases(purchases);
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    /**
     * The chain runs QueryPurchasesFlow, then SkuDetailsListener, then PurchasesQueryListener;
     * each stage either stops with onQueryFailed or starts the next, and the last calls
     * onQueryFinished.
     */
    public void queryPurchasesAsync(QueryCallback callback) {
        billingClient.startConnection(new QueryPurchasesFlow(this, callback));
    }

    /**
     * Connects, finds skuId in skuDetailsList and opens the purchase screen; success is only
     * logged, and the purchase itself returns through onPurchasesUpdated.
     */
    public void launchPurchaseFlow(final List<SkuDetails> skuDetailsList,
                                   final String skuId,
                                   final SimpleCallback callback) {
        /* Always connect first, then launch the purchase */
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupBillingResult) {
                if (setupBillingResult.getResponseCode() != 0) {
                    Log.w("BillingClientWrapper", "onBillingSetupFinished failed: code="
                            + setupBillingResult.getResponseCode() + ", debug-message="
                            + setupBillingResult.getDebugMessage());
                    runOnUiThread(() -> callback.onFailure(setupBillingResult.getResponseCode()));
                    return;
                }

                Log.i("BillingClientWrapper", "onBillingSetupFinished: success");
                // Posted to the UI thread because launching the billing flow takes the activity.
                runOnUiThread(() -> launchBillingFlow(skuDetailsList, skuId, callback, setupBillingResult));
            }

            @Override
            public void onBillingServiceDisconnected() {
                /* Disconnects are ignored. */
            }


            private void launchBillingFlow(List<SkuDetails> skuDetailsList,
                                           String skuId,
                                           SimpleCallback callback, BillingResult setupBillingResult) {
                // Create the billing flow params for the SKU to be purchased.
                BillingFlowParams billingFlowParams =
                        BillingHelper.buildBillingFlowParams(skuDetailsList, skuId);
                // A missing list, id or matching SKU ends with onFailure(null) and no launch.
                if (billingFlowParams == null) {
                    callback.onFailure(null);
                    return;
                }

                BillingResult purchaseBillingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                // A failed launch also reports onFailure(null); its response code is only logged.
                if (purchaseBillingResult.getResponseCode() != 0) {
                    Log.w("BillingClientWrapper", "launchBillingFlow failed: code="
                            + purchaseBillingResult.getResponseCode() + ", debug-message="
                            + purchaseBillingResult.getDebugMessage());
                    callback.onFailure(null);
                } else {
                    Log.i("BillingClientWrapper", "Launch billing succeeded.");
                }
            }
        });
    }
}
