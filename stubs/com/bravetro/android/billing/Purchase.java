// Stand-in for the older in-app billing helper's Purchase: a subscription the stand-in store
// holds. b() is its SKU, c() the developer payload it was bought with.
package com.bravetro.android.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String token;

    Purchase(String sku, String developerPayload, String token) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String b() {
        return sku;
    }

    public String c() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + sku + " token=" + token;
    }
}
