// Stand-in for the older in-app billing helper (IabHelper), which talks to the store's billing
// service. There is no store here, so it answers unpaid: setup succeeds, SKU details come from the
// stand-in catalogue (com.android.billingclient.api.StoreCatalogue), and a purchase flow ends
// cancelled without a purchase. Only a test's own addTestPurchase call puts a purchase into the
// store; a purchase flow for that SKU then completes with it. A purchase result handed back through
// the activity result is accepted only when its signature verifies against the app's public key.
// Members as TrialHasExpiredActivity calls them:
//   a(boolean) debug logging, a(d) start setup, a(boolean, List, List) blocking inventory query,
//   a(e) asynchronous inventory query, a(Activity, String, int, c, String) purchase flow,
//   a(int, int, Intent) activity result, c() end of the asynchronous operation, b(int) the text
//   of a response code; listeners c (purchase finished), d (setup finished), e (inventory).
package com.bravetro.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.StoreCatalogue;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;
    public static final int HELPER_NOT_SET_UP = -1008;

    /* The purchases the store holds for this device's store account. */
    private static final List<Purchase> storePurchases = Collections.synchronizedList(new ArrayList<>());

    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean setupDone;
    private String asyncOperation;
    private int purchaseRequestCode;
    private String purchasingSku;
    private c purchaseListener;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Purchase finished. */
    public interface c {
        void a(IabResult result, Purchase purchase);
    }

    /** Setup finished. */
    public interface d {
        void a(IabResult result);
    }

    /** Inventory query finished. */
    public interface e {
        void a(IabResult result, Inventory inventory);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.signatureBase64 = base64PublicKey;
    }

    /** Test-only: the store account owns a purchase of sku, bought with this developer payload. */
    public static Purchase addTestPurchase(String sku, String developerPayload) {
        Purchase purchase = new Purchase(sku, developerPayload, UUID.randomUUID().toString());
        storePurchases.add(purchase);
        return purchase;
    }

    /** Test-only: the store account owns nothing again. */
    public static void clearTestPurchases() {
        storePurchases.clear();
    }

    public static String b(int response) {
        switch (response) {
            case RESULT_OK: return "OK";
            case RESULT_USER_CANCELED: return "User canceled";
            case RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case RESULT_DEVELOPER_ERROR: return "Developer error";
            case RESULT_ERROR: return "Error";
            case RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
            case RESULT_ITEM_NOT_OWNED: return "Item not owned";
            case HELPER_BAD_RESPONSE: return "Bad response received";
            case HELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case HELPER_NOT_SET_UP: return "In-app billing is not set up";
            default: return "Unknown response: " + response;
        }
    }

    public void a(boolean debugLog) {
        this.debugLog = debugLog;
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }

    public void a(final d listener) {
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        log("Starting in-app billing setup.");
        mainHandler.post(() -> {
            setupDone = true;
            listener.a(new IabResult(RESULT_OK, "Setup successful."));
        });
    }

    public Inventory a(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        if (!setupDone) {
            throw new IabException(HELPER_NOT_SET_UP, "Inventory queried before setup.");
        }
        // Unlike the helper's usual inventory, which also lists owned purchases, this one holds
        // only SKU details: owned SKUs only widen the detail lookup, and with querySkuDetails
        // false it stays empty.
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>();
            synchronized (storePurchases) {
                for (Purchase purchase : storePurchases) {
                    skus.add(purchase.b());
                }
            }
            if (moreItemSkus != null) {
                skus.addAll(moreItemSkus);
            }
            if (moreSubsSkus != null) {
                skus.addAll(moreSubsSkus);
            }
            for (String sku : skus) {
                String price = StoreCatalogue.priceOf(sku);
                if (price != null) {
                    inventory.add(new SkuDetails(sku, price));
                }
            }
        }
        log("Inventory: " + inventory.a());
        return inventory;
    }

    public void a(final e listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory");
        mainHandler.post(() -> {
            IabResult result = new IabResult(RESULT_OK, "Inventory refresh successful.");
            Inventory inventory = null;
            try {
                inventory = a(true, null, null);
            } catch (IabException ex) {
                result = ex.getResult();
            }
            c();
            listener.a(result, inventory);
        });
    }

    public void a(Activity activity, String sku, int requestCode, final c listener, String payload)
            throws IabAsyncInProgressException {
        if (!setupDone) {
            listener.a(new IabResult(HELPER_NOT_SET_UP, "Purchase flow before setup."), null);
            return;
        }
        startAsync("launchPurchaseFlow");
        purchaseRequestCode = requestCode;
        purchasingSku = sku;
        purchaseListener = listener;
        final Purchase paid = findPurchase(sku);
        log("Purchase flow for " + sku + (paid == null ? ": not paid" : ": paid"));
        // No store activity is started, unlike the helper's usual purchase flow, which launches
        // the store's buy intent and reports through the activity result; here the listener is
        // called from a main-thread post, skipped when c() or another flow has replaced
        // purchaseListener first.
        mainHandler.post(() -> {
            if (purchaseListener != listener) {
                return;
            }
            c();
            if (paid == null) {
                listener.a(new IabResult(RESULT_USER_CANCELED, "The purchase was not paid."), null);
            } else {
                listener.a(new IabResult(RESULT_OK, "Success"), paid);
            }
        });
    }

    /** Handles the store's purchase result; false when requestCode is not the purchase flow's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        c listener = purchaseListener;
        String sku = purchasingSku;
        c();
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode != Activity.RESULT_OK) {
            listener.a(new IabResult(RESULT_USER_CANCELED, "Purchase canceled."), null);
        } else if (purchaseData == null || signature == null) {
            listener.a(new IabResult(HELPER_BAD_RESPONSE, "No purchase data in the result."), null);
        } else if (!verifySignature(purchaseData, signature)) {
            listener.a(new IabResult(HELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku), null);
        } else {
            try {
                JSONObject json = new JSONObject(purchaseData);
                listener.a(new IabResult(RESULT_OK, "Success"), new Purchase(json.optString("productId"),
                        json.optString("developerPayload"), json.optString("purchaseToken")));
            } catch (org.json.JSONException ex) {
                listener.a(new IabResult(HELPER_BAD_RESPONSE, "Unreadable purchase data."), null);
            }
        }
        return true;
    }

    /** Ends the asynchronous operation in progress. */
    public void c() {
        log("Ending async operation: " + asyncOperation);
        asyncOperation = null;
        purchaseListener = null;
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private boolean verifySignature(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            Log.w(TAG, "Signature verification failed: " + ex);
            return false;
        }
    }

    private static Purchase findPurchase(String sku) {
        synchronized (storePurchases) {
            for (Purchase purchase : storePurchases) {
                if (purchase.b().equals(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
