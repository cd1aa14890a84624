/*
 * Middle stage of the query chain: checks the SKU details reply and, on success, asks for owned
 * subscription purchases, passing the details on to PurchasesQueryListener. Failures end the chain
 * with onQueryFailed on the UI thread.
 */
package com.bravetro.android.activities.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuDetailsListener implements SkuDetailsResponseListener {
    final QueryPurchasesFlow flow;

    SkuDetailsListener(QueryPurchasesFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() != 0) {
            Log.w("BillingClientWrapper", "onSkuDetailsResponse failed: code=" + billingResult.getResponseCode()
                    + ", debug-message=" + billingResult.getDebugMessage());
            flow.wrapper.runOnUiThread(() -> flow.callback.onQueryFailed(billingResult.getResponseCode()));
            return;
        }

        // A null list with an OK code still ends the chain, reported with a null code rather than
        // a billing code.
        if (skuDetailsList == null) {
            Log.w("BillingClientWrapper", "onSkuDetailsResponse: failed, sku list is null");
            flow.wrapper.runOnUiThread(() -> flow.callback.onQueryFailed(null));
            return;
        }

        Log.i("BillingClientWrapper", "onProductDetailsResponse: success, received "
                + skuDetailsList.size() + " items");

        // An empty list is not checked, so purchases are still queried and onQueryFinished can
        // receive an empty SKU list.
        final QueryPurchasesParams queryPurchasesParams =
                BillingHelper.buildSubsQueryParams();

        flow.wrapper.billingClient.queryPurchasesAsync(
                queryPurchasesParams, new PurchasesQueryListener(this, skuDetailsList));
    }
}
