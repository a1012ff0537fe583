/*
 * Takes sku, packageName and developerPayload from the intent that StandInStore.getBuyIntent
 * built, and buys from StandInStore.current, which is the store constructed last.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

/**
 * Stand-in for the Play Store's purchase screen that BUY_INTENT opens. It finishes at once: unpaid,
 * canceled by the user (RESPONSE_CODE 1); paid, the item becomes owned and its purchase data comes
 * back with an empty signature, since the stand-in holds no key.
 */
public class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StandInStore store = StandInStore.current;
        Intent request = getIntent();
        if (store.mPaid) {
            try {
                String purchaseData = store.own(request.getStringExtra("sku"), request.getStringExtra("packageName"),
                        request.getStringExtra("developerPayload"));
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        finish();
    }
}
