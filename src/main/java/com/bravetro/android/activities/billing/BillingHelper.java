/*
 * Static lookups over SKU detail lists and builders for the query and launch parameters the
 * billing flows use. buildBillingFlowParams relies on findSkuDetails and returns null, not an
 * exception, when the list, the id or the match is missing.
 */
package com.bravetro.android.activities.billing;

import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class BillingHelper {
    /**
     * Returns the formatted price string of the matching SKU, or null when the id is not in the
     * list.
     */
    public static String findSkuPrice(List<SkuDetails> skuDetailsList, String skuId) {
        SkuDetails skuDetails = findSkuDetails(skuDetailsList, skuId);
        if (skuDetails == null) {
            return null;
        }
        return skuDetails.getPrice();
    }

    public static SkuDetails findSkuDetails(List<SkuDetails> skuDetailsList, String skuId) {
        // Linear search returning the first SKU whose id equals skuId; a null skuId never matches,
        // but a null list throws.
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(skuId)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * "subs" is the billing library's subscription product type, the same type QueryPurchasesFlow
     * uses for SKU details.
     */
    public static QueryPurchasesParams buildSubsQueryParams() {
        return QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build();
    }

    public static BillingFlowParams buildBillingFlowParams(List<SkuDetails> skuDetailsList, String skuId) {
        if (skuDetailsList == null) {
            Log.w("BillingHelper", "newBillingFlowParams: productDetails is null");
            return null;
        }
        if (skuId == null) {
            Log.w("BillingHelper", "newBillingFlowParams: subscriptionId is null");
            return null;
        }

        SkuDetails details = findSkuDetails(skuDetailsList, skuId);

        if (details == null) {
            Log.w("BillingHelper", "newBillingFlowParams: details is null");
            return null;
        }

        return BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .build();
    }
}
