/*
 * Handles the reply to an acknowledge request from AcknowledgeFlow and turns it into exactly one
 * PurchaseCallback call on the UI thread. A non-OK code is reported with that code and a
 * retry-later message. An OK code still needs the purchase's account id to match the wrapper's
 * encoded username; a match reports success, and a mismatch reports a purchase error with no code.
 */
package com.bravetro.android.activities.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.webroot.mobile.wifisecurity.R;

import java.util.List;

class AcknowledgeResultListener implements AcknowledgePurchaseResponseListener {
    final AcknowledgeFlow flow;

    AcknowledgeResultListener(AcknowledgeFlow flow) {
        this.flow = flow;
    }

    private void reportAcknowledgeFailure(BillingResult result) {
        flow.wrapper.listener.onPurchaseError(result.getResponseCode(),
                R.string.sorry_something_went_wrong_please_try_again_later);
    }

    private void reportPurchaseError() {
        flow.wrapper.listener.onPurchaseError(null, R.string.error_purchasing);
    }

    private void reportAcknowledgeSuccess(List purchases, Purchase purchase) {
        flow.wrapper.listener.onPurchaseAcknowledged(purchases, purchase);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        Log.e("BillingClientWrapper", "Acknowledge finished, result=" + result.getResponseCode());

        if (result.getResponseCode() != 0) {
            Log.w("BillingClientWrapper", "onAcknowledgePurchaseResponse failed: code="
                    + result.getResponseCode() + ", debug-message="
                    + result.getDebugMessage());

            flow.wrapper.runOnUiThread(() -> reportAcknowledgeFailure(result));
            return;
        }

        // Checked only once acknowledgement returned OK; the wrapper compares the purchase's
        // account identifier with its stored Base64 username.
        boolean verified = flow.wrapper.isAuthenticPurchase(flow.purchase);
        if (!verified) {
            Log.w("BillingClientWrapper", "Error purchasing. Authenticity verification failed.");
            flow.wrapper.runOnUiThread(this::reportPurchaseError);
            return;
        }

        // Success passes the whole list from onPurchasesUpdated together with the one purchase
        // that was acknowledged.
        flow.wrapper.runOnUiThread(() -> reportAcknowledgeSuccess(flow.purchases, flow.purchase));
    }
}
