// Stand-in for Google Play Billing's BillingClient (billing 3.x API). No Play Store is reachable here: the
// in-process TestStore holds no products and no purchases unless a test's own call adds them, so every query
// answers "nothing" and a purchase flow is cancelled unless the test queued the purchase it should yield.
// Answers are delivered on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the Play client, this stub ignores the Context given to newBuilder and the Activity given
 * to launchBillingFlow, and it never shows a purchase screen.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    public interface PurchaseHistoryResponseListener {
        void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    /**
     * The store this stand-in answers from. Empty until a test adds products (product JSON with productId,
     * type, price, price_amount_micros, price_currency_code, ...) and purchases (purchase JSON with orderId,
     * productId, purchaseToken, purchaseState, acknowledged, and the signature the store gave).
     */
    public static final class TestStore {
        static final Map<String, String> products = new LinkedHashMap<>();
        static final Map<String, String[]> owned = new LinkedHashMap<>();
        static final List<String[]> history = new ArrayList<>();
        static final Map<String, String[]> queued = new LinkedHashMap<>();

        private TestStore() {
        }

        public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
            products.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
        }

        /** Records a purchase the user already owns (and so in the purchase history). */
        public static synchronized void addPurchase(String skuType, String purchaseJson, String signature) throws JSONException {
            String[] entry = {skuType, purchaseJson, signature};
            owned.put(new JSONObject(purchaseJson).getString("productId"), entry);
            history.add(entry);
        }

        /** The purchase the next billing flow for its product yields; without one the user cancels the flow. */
        public static synchronized void queuePurchase(String purchaseJson, String signature) throws JSONException {
            queued.put(new JSONObject(purchaseJson).getString("productId"), new String[]{null, purchaseJson, signature});
        }

        /** For the receipt server: {type, purchase JSON} of the purchase the store recorded with this token and signature (any, when null), or null. */
        public static synchronized String[] recorded(String purchaseToken, String signature) {
            for (String[] entry : history) {
                if ((signature == null || entry[2].equals(signature)) && purchase(entry[1], entry[2]).getPurchaseToken().equals(purchaseToken)) return new String[]{entry[0], entry[1]};
            }
            return null;
        }

        public static synchronized void clear() {
            products.clear();
            owned.clear();
            history.clear();
            queued.clear();
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here. In the billing 3.x library, build throws
         * IllegalArgumentException unless this was called first, and this stub skips that check.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    /**
     * Setup here always finishes with OK and never calls onBillingServiceDisconnected. The Play
     * client can instead fail setup, for example with BILLING_UNAVAILABLE, or lose the connection
     * later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, null)));
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (TestStore.class) {
            for (String sku : params.skusList) {
                String json = TestStore.products.get(sku);
                try {
                    if (json != null && new JSONObject(json).optString("type").equals(params.skuType)) found.add(new SkuDetails(json));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, null), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) return new Purchase.PurchasesResult(disconnected(), null);
        List<Purchase> found = new ArrayList<>();
        synchronized (TestStore.class) {
            for (String[] entry : TestStore.owned.values()) {
                if (entry[0].equals(skuType)) found.add(purchase(entry[1], entry[2]));
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, null), found);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        if (!connected) {
            mainHandler.post(() -> responseListener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        synchronized (TestStore.class) {
            for (String[] entry : TestStore.history) {
                try {
                    if (entry[0].equals(skuType)) found.add(new PurchaseHistoryRecord(entry[1], entry[2]));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mainHandler.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, null), found));
    }

    /**
     * Starts a purchase flow. The flow ends (through the PurchasesUpdatedListener) with the purchase the test
     * queued for this product, with ITEM_ALREADY_OWNED when the store already holds one, or else with the
     * user cancelling. A product the store does not sell is ITEM_UNAVAILABLE at once.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return disconnected();
        SkuDetails details = params.skuDetails;
        synchronized (TestStore.class) {
            if (details == null || !TestStore.products.containsKey(details.getSku())) {
                BillingResult unavailable = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
                mainHandler.post(() -> listener.onPurchasesUpdated(unavailable, null));
                return unavailable;
            }
            String sku = details.getSku();
            if (TestStore.owned.containsKey(sku)) {
                mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
            } else if (TestStore.queued.containsKey(sku)) {
                String[] entry = TestStore.queued.remove(sku);
                entry[0] = details.getType();
                TestStore.owned.put(sku, entry);
                TestStore.history.add(entry);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase(entry[1], entry[2]));
                mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, null), purchases));
            } else {
                mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
            }
        }
        return result(BillingResponseCode.OK, null);
    }

    /** Marks the owned purchase with this token as acknowledged. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase token not found.");
        if (!connected) {
            answer = disconnected();
        } else {
            synchronized (TestStore.class) {
                for (String[] entry : TestStore.owned.values()) {
                    try {
                        JSONObject json = new JSONObject(entry[1]);
                        if (purchase(entry[1], entry[2]).getPurchaseToken().equals(params.purchaseToken)) {
                            entry[1] = json.put("acknowledged", true).toString();
                            answer = result(BillingResponseCode.OK, null);
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        BillingResult finalAnswer = answer;
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(finalAnswer));
    }

    private static Purchase purchase(String json, String signature) {
        try {
            return new Purchase(json, signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message == null ? "" : message);
    }
}
