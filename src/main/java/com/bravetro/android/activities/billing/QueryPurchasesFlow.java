/*
 * First stage of the query chain started by queryPurchasesAsync: once connected, it asks for
 * details of all eight subscription ids and hands the reply to SkuDetailsListener. The caller's
 * QueryCallback is kept here so later stages reach it through this flow. A failed setup calls
 * onQueryFailed with the setup code and stops the chain.
 */
package com.bravetro.android.activities.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

class QueryPurchasesFlow implements BillingClientStateListener {
    final BillingClientWrapper wrapper;
    final BillingClientWrapper.QueryCallback callback;

    QueryPurchasesFlow(BillingClientWrapper wrapper, BillingClientWrapper.QueryCallback callback) {
        this.wrapper = wrapper;
        this.callback = callback;
    }

    @Override
    public void onBillingServiceDisconnected() {
        /* Disconnects are ignored. */
    }

    @Override
    public void onBillingSetupFinished(BillingResult setupBillingResult) {
        if (setupBillingResult.getResponseCode() != 0) {
            Log.w("BillingClientWrapper", "onBillingSetupFinished failed: code="
                    + setupBillingResult.getResponseCode() + ", debug-message="
                    + setupBillingResult.getDebugMessage());
            wrapper.runOnUiThread(() -> callback.onQueryFailed(setupBillingResult.getResponseCode()));
            return;
        }

        Log.i("BillingClientWrapper", "onBillingSetupFinished: success");
        // getAllSkus supplies the eight ids in a fixed order, built-in or from the config, all
        // queried as subscriptions.
        final SkuDetailsParams skuDetailsParams =
                SkuDetailsParams.newBuilder()
                        .setType("subs")
                        .setSkusList(wrapper.subscriptionIds.getAllSkus())
                        .build();

        /* SKU details first, the owned purchases are queried afterwards. */
        wrapper.billingClient.querySkuDetailsAsync(
                skuDetailsParams, new SkuDetailsListener(this));
    }
}
