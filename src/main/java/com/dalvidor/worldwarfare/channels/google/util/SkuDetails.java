/*
 * Parses one product's details JSON at construction; an absent field gives "" or 0 instead of an
 * error.
 */
package com.dalvidor.worldwarfare.channels.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON that the store gives in DETAILS_LIST.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // The price in millionths of the currency unit, so "$0.99" gives 990000. It is 0 when the
        // field is absent.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
