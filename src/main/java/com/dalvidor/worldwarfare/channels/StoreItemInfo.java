/*
 * Holds one product's listing for the game: its id, currency code, price text and price in micros.
 * For example, "$0.99" is 990000 micros. The field names appear as keys in the inventory JSON that
 * the test expects the game to receive.
 */
package com.dalvidor.worldwarfare.channels;

public class StoreItemInfo {
    private String id;
    private String localCurrencyCode;
    /**
     * The store's price text, such as "$0.99".
     */
    private String localPrice;
    private long priceAmountMicros;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocalCurrencyCode(String localCurrencyCode) {
        this.localCurrencyCode = localCurrencyCode;
    }

    public void setLocalPrice(String localPrice) {
        this.localPrice = localPrice;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }
}
