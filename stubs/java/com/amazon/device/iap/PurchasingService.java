// Stand-in for the Amazon Appstore SDK's PurchasingService (IAP v2; the served 3.0.3 jar does not load on a
// JVM and needs the Amazon Appstore). There is no Appstore here: until a test's own call signs a user in
// through TestStore, every request answers NOT_SUPPORTED. The store sells only the products and holds only
// the receipts a test adds; a purchase succeeds only when the test queued its receipt, otherwise the user
// cancels it (FAILED). Answers go to the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    /** The store this stand-in answers from; empty and signed out until a test's own calls fill it. */
    public static final class TestStore {
        static String userId;
        static final Map<String, Product> products = new HashMap<>();
        static final Map<String, Receipt> receipts = new LinkedHashMap<>();
        static final Map<String, Receipt> queued = new HashMap<>();
        static final Set<String> fulfilled = new HashSet<>();

        private TestStore() {
        }

        public static synchronized void signIn(String user) {
            userId = user;
        }

        public static synchronized void addProduct(String sku, String price) {
            products.put(sku, new Product(sku, price));
        }

        /** A receipt the user already holds; termSku is null unless it is a subscription term. */
        public static synchronized void addReceipt(String receiptId, String sku, String termSku, boolean canceled) {
            receipts.put(receiptId, new Receipt(receiptId, sku, termSku, canceled));
        }

        /** The receipt the next purchase of productSku (a SKU, or a subscription's term SKU) yields. */
        public static synchronized void queuePurchase(String productSku, String receiptId, String sku, String termSku) {
            queued.put(productSku, new Receipt(receiptId, sku, termSku, false));
        }

        public static synchronized boolean isFulfilled(String receiptId) {
            return fulfilled.contains(receiptId);
        }

        public static synchronized void clear() {
            userId = null;
            products.clear();
            receipts.clear();
            queued.clear();
            fulfilled.clear();
        }
    }

    private static PurchasingListener listener;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    /**
     * The context is ignored here; only the listener is kept.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        UserDataResponse response;
        synchronized (TestStore.class) {
            response = TestStore.userId == null
                    ? new UserDataResponse(requestId, UserDataResponse.RequestStatus.NOT_SUPPORTED, null)
                    : new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(TestStore.userId));
        }
        deliver(() -> listener.onUserDataResponse(response));
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        ProductDataResponse.RequestStatus status;
        synchronized (TestStore.class) {
            status = TestStore.userId == null ? ProductDataResponse.RequestStatus.NOT_SUPPORTED : ProductDataResponse.RequestStatus.SUCCESSFUL;
            for (String sku : skus) {
                // With no user signed in, every requested SKU goes to the unavailable set.
                if (TestStore.userId != null && TestStore.products.containsKey(sku)) found.put(sku, TestStore.products.get(sku));
                else unavailable.add(sku);
            }
        }
        deliver(() -> listener.onProductDataResponse(new ProductDataResponse(requestId, status, found, unavailable)));
        return requestId;
    }

    /**
     * reset is ignored here and every held receipt comes back in one response. In the Amazon SDK,
     * reset true asks for the whole purchase history, false only for changes since the last call,
     * and answers can come in several pages.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        PurchaseUpdatesResponse response;
        synchronized (TestStore.class) {
            response = TestStore.userId == null
                    ? new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, null, new ArrayList<>())
                    : new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData(TestStore.userId), new ArrayList<>(TestStore.receipts.values()));
        }
        deliver(() -> listener.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        PurchaseResponse.RequestStatus status;
        UserData user = null;
        Receipt receipt = null;
        synchronized (TestStore.class) {
            if (TestStore.userId == null) {
                status = PurchaseResponse.RequestStatus.NOT_SUPPORTED;
            } else {
                user = new UserData(TestStore.userId);
                if (!TestStore.products.containsKey(sku)) {
                    status = PurchaseResponse.RequestStatus.INVALID_SKU;
                } else if (owns(sku)) {
                    status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
                } else if (TestStore.queued.containsKey(sku)) {
                    receipt = TestStore.queued.remove(sku);
                    TestStore.receipts.put(receipt.getReceiptId(), receipt);
                    status = PurchaseResponse.RequestStatus.SUCCESSFUL;
                } else {
                    status = PurchaseResponse.RequestStatus.FAILED;
                }
            }
        }
        PurchaseResponse response = new PurchaseResponse(requestId, status, user, receipt);
        deliver(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    /**
     * Here this only marks the receipt as fulfilled in TestStore, and only for FULFILLED and a
     * receipt the store holds; other results change nothing. The Amazon SDK reports the result to
     * the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        synchronized (TestStore.class) {
            if (result == FulfillmentResult.FULFILLED && TestStore.receipts.containsKey(receiptId)) TestStore.fulfilled.add(receiptId);
        }
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : TestStore.receipts.values()) {
            if (!receipt.isCanceled() && (sku.equals(receipt.getSku()) || sku.equals(receipt.getTermSku()))) return true;
        }
        return false;
    }

    private static void deliver(Runnable answer) {
        if (listener == null) throw new IllegalStateException("registerListener must be called first");
        mainHandler.post(answer);
    }
}
