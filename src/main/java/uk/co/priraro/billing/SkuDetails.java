/*
 * Reads a product listing's JSON into fields. Absent keys give empty strings, and a missing
 * price_amount_micros gives 0; only malformed JSON throws.
 */
package uk.co.priraro.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as the store reports it in JSON.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    long mPriceMicros;
    String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Micros are millionths of the currency unit: 1990000 means 1.99 in price_currency_code.
        mPriceMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public long getPriceMicros() { return mPriceMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    @Override
    public String toString() { return "SkuDetails:" + mSku + " " + mPrice; }
}
