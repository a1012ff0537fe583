/*
 * Two maps keyed by SKU, which IabHelper fills directly through package access. A getter returns
 * null for a SKU that was not found.
 */
package com.dalvidor.worldwarfare.channels.google.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: the details of the SKUs asked for and the owned purchases.
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
