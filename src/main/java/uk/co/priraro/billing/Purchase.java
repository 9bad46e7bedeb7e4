/*
 * Parses the store's purchase JSON once into fields, keeping the raw JSON and the signature as
 * given so they can be sent or checked later. Missing fields become empty strings through
 * optString; only malformed JSON throws.
 */
package uk.co.priraro.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app product purchase or subscription, as the store reports it in JSON.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token" and falls back to "purchaseToken" when that key is absent, so JSON
        // carrying only purchaseToken still yields a token.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
