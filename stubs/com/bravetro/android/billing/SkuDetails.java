// Stand-in for the older in-app billing helper's SkuDetails: one entry of the stand-in store's
// catalogue. b() is the price as the store shows it.
package com.bravetro.android.billing;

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

    public String b() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
