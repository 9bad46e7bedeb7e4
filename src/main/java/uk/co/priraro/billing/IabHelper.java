/*
 * Wraps an InAppBillingService to check billing support, list owned purchases with product
 * details, run purchases and consume products. startSetup must run first: it stores the service
 * only when in-app billing is supported, and the other operations check for it and throw
 * IllegalStateException without it. A purchase records its request code, item type and listener in
 * fields, then feeds the service's answer through handleActivityResult, which verifies the
 * signature before building a Purchase. Inventory queries and consumption run on a new thread.
 * Every listener is posted to the main looper through one Handler.
 */
package uk.co.priraro.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The app's helper over the store's in-app billing service: set-up, inventory queries, purchase
 * flows and consumption. Every purchase the store reports must carry a valid signature for the
 * licence key given to the constructor, or it is refused. Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * The item types passed to the service and stored in each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Store response codes start at 0, while helper errors start at IABHELPER_ERROR_BASE and go
     * down, so the two ranges cannot collide; getResponseDesc maps both.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so listeners run on the UI thread even when the work ran on a
     * background thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null until setup finds in-app billing supported, and again after dispose; checkSetupDone
     * tests only this field.
     */
    private InAppBillingService mService;

    /**
     * State of the single purchase in flight: a second launch overwrites it, and
     * handleActivityResult clears the listener so each result is delivered at most once.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper holds no activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /** Connects to the store; the listener learns whether billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second setup on a live helper throws; after dispose, setup may run again.
        if (mService != null) throw new IllegalStateException("IAB helper is already set up.");
        InAppBillingService service = new InAppBillingService();
        String packageName = mContext.getPackageName();
        // Subscriptions are asked about only when in-app is supported. The reported result is then
        // the subscription answer, so a device with in-app but no subscriptions gets a failure
        // code while mService is still set.
        int response = service.isBillingSupported(packageName, ITEM_TYPE_INAPP);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            response = service.isBillingSupported(packageName, ITEM_TYPE_SUBS);
            mService = service;
        }
        logDebug("Setup answer: " + getResponseDesc(response));
        final IabResult result = new IabResult(response, "");
        // Posted even though setup ran synchronously, so the listener always runs on the main
        // thread, after startSetup has returned.
        mMainHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void checkSetupDone(String operation) {
        if (mService == null) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * After dispose, operations throw until startSetup runs again, and a pending purchase result
     * makes handleActivityResult return false.
     */
    public void dispose() {
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The owned products of both types whose signatures verify, and, when querySkuDetails is
     * set, the details of those and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        // Both types fill one inventory keyed by sku; a later entry replaces an earlier one with
        // the same sku.
        for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
            // Each entry is purchase JSON then its signature. Entries that fail verification are
            // skipped without failing the query, but one unparsable JSON aborts the whole query.
            for (String[] owned : mService.getPurchases(itemType)) {
                if (!verifySignature(owned[0], owned[1])) {
                    logDebug("Purchase signature verification failed, skipped: " + owned[0]);
                    continue;
                }
                try {
                    inv.addPurchase(new Purchase(itemType, owned[0], owned[1]));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
                }
            }
            if (querySkuDetails) {
                // Details are asked for this type's owned skus plus moreSkus. moreSkus is added
                // for each type, so those skus are looked up as both inapp and subs.
                List<String> skus = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
                if (moreSkus != null) skus.addAll(moreSkus);
                for (String json : mService.getSkuDetails(itemType, skus)) {
                    try {
                        inv.addSkuDetails(new SkuDetails(json));
                    } catch (JSONException e) {
                        throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing SKU details.");
                    }
                }
            }
        }
        return inv;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Checks setup on the caller's thread, so a missing setup throws there rather than on the
        // worker. On failure the listener gets a null inventory and the exception's result.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the store to buy; its answer is handled as the purchase activity's result would be,
     * through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        // The store's answer arrives here synchronously as a Bundle. Wrapping it in an Intent lets
        // it take the same path as a purchase activity's result.
        Bundle answer = mService.buy(sku, itemType, extraData);
        Intent data = new Intent().putExtras(answer);
        // RESPONSE_CODE 0 maps to RESULT_OK and any other code to RESULT_CANCELED. The code stays
        // in the data, so a code of 1 reaches the listener as IabResult 1.
        int resultCode = answer.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false when the result is not the one of this helper's purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the activity can handle its own results. The
        // listener is cleared before it is called, so the same result cannot be delivered twice.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Three outcomes: both OK leads to signature checks; RESULT_OK with a store error reports
        // that code; otherwise a cancel with code 0 becomes IABHELPER_USER_CANCELLED (-1005), and
        // any other code is passed on.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            // Verification runs before parsing, so unsigned or mis-signed data never reaches the
            // listener as success.
            if (!verifySignature(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
                return true;
            }
            try {
                // The item type comes from the launch that started the flow, not from the JSON.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK
                    ? IABHELPER_USER_CANCELLED : responseCode, "User canceled."), null);
        }
        return true;
    }

    /** Consumes an owned in-app product; the listener may be null. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Only inapp purchases with a token can be consumed; a subscription or an empty
                // token fails without calling the service.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()) || TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Can't consume " + purchase.getSku());
                } else {
                    int response = mService.consume(purchase.getToken());
                    // The result code is the store's answer; the message is empty on failure.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "");
                }
                final IabResult result_f = result;
                if (listener != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, result_f);
                        }
                    });
                }
            }
        }).start();
    }

    /** Checks the store's signature (SHA1withRSA) of the purchase data with the licence key. */
    private boolean verifySignature(String signedData, String signature) {
        // An empty key, data or signature makes verification fail.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is Base64 of an X.509-encoded RSA public key and is decoded on every call.
            // Any exception, such as bad Base64 or a bad key, is logged and gives false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is verified as its UTF-8 bytes, exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }

    /** A readable text for a store response code or a helper error code. */
    public static String getResponseDesc(int code) {
        String[] store = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helper = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");
        // Helper codes index the second table by their distance below the base: -1003 gives index
        // 3, "-1003:Purchase signature verification failed". A store code of 7 gives "7:Item
        // Already Owned". Codes past either table, such as -1, 9 or -1020, give e.g. "9:Unknown".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index < helper.length) return helper[index];
        } else if (code >= 0 && code < store.length) {
            return store[code];
        }
        return code + ":Unknown";
    }
}
