// Stand-in for Play billing's BillingClient (com.android.billingclient:billing). There is no store
// here, so it answers unpaid: the SKU details come from the stand-in catalogue (StoreCatalogue),
// no purchase exists, and a billing flow ends cancelled without one. Only a test's own
// addTestPurchase call puts a purchase into the store; a billing flow for that SKU then completes
// with it. Results reach the listeners on the main thread, as the library delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_NOT_OWNED = 8;

    /* The purchases the store holds for this device's store account. */
    private static final List<Purchase> storePurchases = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while Play billing's builder keeps it to reach the Play
        // Store service.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Only returns the builder; build never checks that this was called, whereas Play
            // billing's build throws IllegalArgumentException without it.
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /** Test-only: the store account owns a purchase of sku, made for the given account id. */
    public static Purchase addTestPurchase(String sku, String obfuscatedAccountId) {
        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), obfuscatedAccountId,
                System.currentTimeMillis());
        storePurchases.add(purchase);
        return purchase;
    }

    /** Test-only: the store account owns nothing again. */
    public static void clearTestPurchases() {
        storePurchases.clear();
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds here and reports OK on a later main-thread turn, with no Play
        // Store service to reach or lose.
        connected = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        if (!connected) {
            mainHandler.post(() -> detailsListener.onSkuDetailsResponse(
                    result(SERVICE_DISCONNECTED, "Service disconnected."), null));
            return;
        }
        List<SkuDetails> details = StoreCatalogue.findAll(params.skus);
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(result(OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        if (!connected) {
            mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(
                    result(SERVICE_DISCONNECTED, "Service disconnected."), new ArrayList<>()));
            return;
        }
        List<Purchase> owned;
        synchronized (storePurchases) {
            owned = new ArrayList<>(storePurchases);
        }
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result(OK, ""), owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(SERVICE_DISCONNECTED, "Service disconnected.");
        }
        if (params.skuDetails == null) {
            return result(DEVELOPER_ERROR, "SKU details are required.");
        }
        // No purchase screen is shown here, unlike Play billing; the outcome depends only on
        // whether the list holds an unacknowledged purchase of this SKU.
        Purchase paid = findUnacknowledged(params.skuDetails.getSku());
        if (paid == null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    result(USER_CANCELED, "The purchase was not paid."), null));
        } else {
            List<Purchase> updated = new ArrayList<>();
            updated.add(paid);
            mainHandler.post(() -> listener.onPurchasesUpdated(result(OK, ""), updated));
        }
        return result(OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener ackListener) {
        Purchase owned = findByToken(params.purchaseToken);
        BillingResult ackResult;
        if (!connected) {
            ackResult = result(SERVICE_DISCONNECTED, "Service disconnected.");
        } else if (owned == null) {
            ackResult = result(ITEM_NOT_OWNED, "No purchase holds this token.");
        } else {
            owned.acknowledge();
            ackResult = result(OK, "");
        }
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(ackResult));
    }

    private static Purchase findUnacknowledged(String sku) {
        synchronized (storePurchases) {
            for (Purchase purchase : storePurchases) {
                if (!purchase.isAcknowledged() && purchase.getSkus().contains(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static Purchase findByToken(String token) {
        synchronized (storePurchases) {
            for (Purchase purchase : storePurchases) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
