// Stand-in for Google Play's in-app billing service (com.android.vending.billing.InAppBillingService),
// which cannot be had here. It runs in the process and owns nothing: it answers "not purchased" and
// an empty inventory unless a test's own call (setPurchase, setSkuDetails) puts something in.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** item type -> product id -> {purchase JSON, signature} */
    private static final Map<String, Map<String, String[]>> purchases = new LinkedHashMap<String, Map<String, String[]>>();
    /** item type -> product id -> details JSON */
    private static final Map<String, Map<String, String>> details = new LinkedHashMap<String, Map<String, String>>();
    /** the products purchase flows asked for, in order */
    private static final List<String> asked = new ArrayList<String>();

    /** A test's call: the store now holds this purchase (its JSON names the productId). */
    public static synchronized void setPurchase(String itemType, String purchaseJson, String signature) throws JSONException {
        String sku = new JSONObject(purchaseJson).getString("productId");
        table(purchases, itemType).put(sku, new String[] {purchaseJson, signature});
    }

    /** A test's call: the store now offers this product (its JSON names the productId). */
    public static synchronized void setSkuDetails(String itemType, String detailsJson) throws JSONException {
        String sku = new JSONObject(detailsJson).getString("productId");
        table(details, itemType).put(sku, detailsJson);
    }

    public static synchronized void clear() {
        purchases.clear();
        details.clear();
        asked.clear();
    }

    /** What the store's purchase screen was asked to sell so far, in order. */
    public static synchronized List<String> asked() {
        return new ArrayList<String>(asked);
    }

    private static <T> Map<String, T> table(Map<String, Map<String, T>> tables, String itemType) {
        Map<String, T> table = tables.get(itemType);
        if (table == null) {
            table = new LinkedHashMap<String, T>();
            tables.put(itemType, table);
        }
        return table;
    }

    public int isBillingSupported(String packageName, String itemType) {
        return "inapp".equals(itemType) || "subs".equals(itemType) ? RESULT_OK : RESULT_ERROR;
    }

    /** Each entry is {purchase JSON, signature}. */
    public synchronized List<String[]> getPurchases(String itemType) {
        return new ArrayList<String[]>(table(purchases, itemType).values());
    }

    public synchronized List<String> getSkuDetails(String itemType, List<String> skus) {
        List<String> found = new ArrayList<String>();
        for (String sku : skus) {
            String json = table(details, itemType).get(sku);
            if (json != null) {
                found.add(json);
            }
        }
        return found;
    }

    /**
     * Answers RESPONSE_CODE, and for a purchase the test has set, INAPP_PURCHASE_DATA and
     * INAPP_DATA_SIGNATURE; with none set the buyer has cancelled.
     */
    public synchronized Bundle buy(String sku, String itemType, String developerPayload) {
        asked.add(sku);
        Bundle answer = new Bundle();
        String[] purchase = table(purchases, itemType).get(sku);
        if (purchase == null) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        } else {
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putString("INAPP_PURCHASE_DATA", purchase[0]);
            answer.putString("INAPP_DATA_SIGNATURE", purchase[1]);
        }
        return answer;
    }

    /** Removes the owned in-app product with this token. */
    public synchronized int consume(String purchaseToken) {
        for (Map.Entry<String, String[]> e : table(purchases, "inapp").entrySet()) {
            try {
                JSONObject json = new JSONObject(e.getValue()[0]);
                if (purchaseToken.equals(json.optString("purchaseToken", json.optString("token")))) {
                    table(purchases, "inapp").remove(e.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException ignored) {
                // an unreadable entry is not the one asked for
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
