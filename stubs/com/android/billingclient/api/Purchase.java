// Stand-in for Play billing's Purchase (com.android.billingclient:billing): a subscription the
// stand-in store holds; only a test's own BillingClient.addTestPurchase call makes one.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    private static final int PURCHASED = 1;

    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;
    private final AccountIdentifiers accountIdentifiers;
    private final long purchaseTime;
    private boolean acknowledged;

    Purchase(String sku, String purchaseToken, String obfuscatedAccountId, long purchaseTime) {
        this.skus.add(sku);
        this.purchaseToken = purchaseToken;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
        this.purchaseTime = purchaseTime;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        // Always PURCHASED (1) here; Play billing's Purchase reads its state from the purchase
        // JSON, so it can also be PENDING.
        return PURCHASED;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    @Override
    public String toString() {
        return "Purchase{skus=" + skus + ", token=" + purchaseToken + ", acknowledged=" + acknowledged + "}";
    }
}
