/*
 * Acknowledges one purchase after a billing connection is set up, then hands the reply to
 * AcknowledgeResultListener. BillingClientWrapper passes itself, the chosen purchase and the full
 * purchase list; the list is carried along unchanged so the success callback can report both. A
 * failed setup goes to the wrapper's PurchaseCallback on the UI thread, and nothing is
 * acknowledged.
 */
package com.bravetro.android.activities.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

class AcknowledgeFlow implements BillingClientStateListener {
    final BillingClientWrapper wrapper;
    final Purchase purchase;
    final List purchases;

    AcknowledgeFlow(BillingClientWrapper wrapper, Purchase purchase, List purchases) {
        this.wrapper = wrapper;
        this.purchase = purchase;
        this.purchases = purchases;
    }

    @Override
    public void onBillingServiceDisconnected() {
        /* Disconnects are ignored. */
    }

    /**
     * Passes only the setup response code with a null resource id, unlike the acknowledge
     * failures, which also name a message string.
     */
    private void reportFailure(BillingResult setupBillingResult) {
        wrapper.listener.onPurchaseError(setupBillingResult.getResponseCode(), null);
    }

    @Override
    public void onBillingSetupFinished(BillingResult setupBillingResult) {
        // 0 is the billing library's OK code; any other setup result ends the flow before an
        // acknowledge request is sent.
        if (setupBillingResult.getResponseCode() != 0) {
            Log.w("BillingClientWrapper", "onBillingSetupFinished failed: code="
                    + setupBillingResult.getResponseCode() + ", debug-message="
                    + setupBillingResult.getDebugMessage());
            wrapper.runOnUiThread(() -> reportFailure(setupBillingResult));
            return;
        }

        Log.i("BillingClientWrapper", "onBillingSetupFinished: success");
        final AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // The purchase token tells the client which purchase to acknowledge; this flow is handed
        // over so the listener can reach the wrapper and both purchase values.
        wrapper.billingClient.acknowledgePurchase(params, new AcknowledgeResultListener(this));
    }
}
