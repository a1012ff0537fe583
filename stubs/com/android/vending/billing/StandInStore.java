/*
 * getBuyIntent hands out a PendingIntent for PurchaseScreen, which calls own to record the
 * purchase. getPurchases then lists the owned items of the asked type, and consumePurchase removes
 * the one with the matching token. Each owned sku keeps only its latest purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service, which is not rebuilt. It holds the products that
 * the example or a test lists, the purchases owned, and a paid switch that is off unless a test's
 * own call sets it. It holds no signing key: every purchase it gives has an empty signature.
 */
public class StandInStore extends IInAppBillingService.Stub {
    /** The store that the purchase screen buys from. */
    static StandInStore current;

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>();
    boolean mPaid = false;
    private int mOrders = 0;

    public StandInStore(Context context) {
        mContext = context;
        current = this;
    }

    public void addProduct(String sku, String type, String price, String currency, long micros) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_currency_code", currency).put("price_amount_micros", micros));
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    /** Makes sku owned, as a paid purchase would, and returns its purchase data. */
    String own(String sku, String packageName, String developerPayload) throws JSONException {
        mOrders++;
        JSONObject purchase = new JSONObject().put("orderId", "order." + mOrders).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token." + mOrders);
        mOwned.put(sku, purchase);
        return purchase.toString();
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private String typeOf(String sku) {
        return mProducts.get(sku).optString("type");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Billing is always reported as supported, whatever the version or type, unlike the Play
        // service, which can answer with an error code.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku) && typeOf(sku).equals(type)) {
                details.add(mProducts.get(sku).toString());
            }
        }
        Bundle bundle = answer(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mProducts.containsKey(sku)) {
            return answer(4); // item unavailable
        }
        Intent screen = new Intent(mContext, PurchaseScreen.class).putExtra("sku", sku)
                .putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
        Bundle bundle = answer(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Lists every owned purchase at once and ignores continuationToken. It also gives no
        // INAPP_PURCHASE_ITEM_LIST, which the Play service also returns.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (typeOf(owned.getKey()).equals(type)) {
                data.add(owned.getValue().toString());
                signatures.add("");
            }
        }
        Bundle bundle = answer(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return 0;
            }
        }
        return 8; // item not owned
    }
}
