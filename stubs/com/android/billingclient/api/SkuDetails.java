// Stand-in for Play billing's SkuDetails (com.android.billingclient:billing): one entry of the
// stand-in store's catalogue (StoreCatalogue).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
