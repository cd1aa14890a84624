/*
 * Last stage of the query chain: receives owned subscription purchases and reports them together
 * with the SKU details fetched by SkuDetailsListener. It reaches the wrapper and the caller's
 * QueryCallback through the SkuDetailsListener's flow, calling that callback once on the UI
 * thread.
 */
package com.bravetro.android.activities.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

class PurchasesQueryListener implements PurchasesResponseListener {
    final SkuDetailsListener skuDetailsListener;
    /**
     * SKU details from the previous stage, held so both lists reach onQueryFinished together.
     */
    final List skuDetails;

    PurchasesQueryListener(SkuDetailsListener skuDetailsListener, List skuDetails) {
        this.skuDetailsListener = skuDetailsListener;
        this.skuDetails = skuDetails;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult,
                                            List<Purchase> purchaseList) {
        // A non-OK code drops the SKU details already fetched and reports only the code.
        if (billingResult.getResponseCode() != 0) {
            Log.w("BillingClientWrapper", "onQueryPurchasesResponse failed: code="
                    + billingResult.getResponseCode() + ", debug-message=" + billingResult.getDebugMessage());
            skuDetailsListener.flow.wrapper.runOnUiThread(
                    () -> skuDetailsListener.flow.callback.onQueryFailed(billingResult.getResponseCode()));
            return;
        }

        /* Even empty purchaseList is a success. */
        Log.i("BillingClientWrapper", "onQueryPurchasesResponse: success, received "
                + purchaseList.size() + " items");
        skuDetailsListener.flow.wrapper.runOnUiThread(
                () -> skuDetailsListener.flow.callback.onQueryFinished(skuDetails, purchaseList));
    }
}
