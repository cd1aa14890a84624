// Stand-in for the older in-app billing helper's Inventory: the SKU details a query found.
// a() lists them, a(sku) gives one (null when the store does not sell it).
package com.bravetro.android.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();

    Inventory() {
    }

    void add(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public List<SkuDetails> a() {
        return new ArrayList<>(skuDetails.values());
    }

    public SkuDetails a(String sku) {
        return skuDetails.get(sku);
    }
}
