/*
 * Runs the Google Play billing channel through IabHelper and reports each step to Unity through
 * the adapter's callbacks. ConnectToStore sets up the helper. When setup finishes, it reports the
 * result, registers a receiver for purchase-update broadcasts and runs any inventory query that
 * was waiting. QueryInventory asks the store only for ids missing from the cached result. Each
 * finished query is merged into that cache and then followed by a refresh that reports an owned
 * purchase. Buy and FinishTransaction start a purchase or a consumption, and success in either
 * leads to the same refresh, so purchases reach Unity through UpdateInventoryListener.
 */
package com.dalvidor.worldwarfare.channels.google;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvidor.worldwarfare.channels.ChannelAdapter;
import com.dalvidor.worldwarfare.channels.CommonResult;
import com.dalvidor.worldwarfare.channels.QueryInventoryResult;
import com.dalvidor.worldwarfare.channels.StoreItemInfo;
import com.dalvidor.worldwarfare.channels.google.util.IabBroadcastReceiver;
import com.dalvidor.worldwarfare.channels.google.util.IabHelper;
import com.dalvidor.worldwarfare.channels.google.util.IabResult;
import com.dalvidor.worldwarfare.channels.google.util.Inventory;
import com.dalvidor.worldwarfare.channels.google.util.Purchase;
import com.dalvidor.worldwarfare.channels.google.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class ChannelGoogle extends ChannelAdapter implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Created lazily by ConnectToStore and set to null by DisconnectToStore and Clean; listeners
     * check it for null so that late callbacks after disposal do nothing.
     */
    private IabHelper iab;
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Set when QueryInventory arrives before setup finishes; the setup callback clears it and runs
     * the pending query.
     */
    private boolean isWaitingForQueryInventory = false;
    /**
     * Stops overlapping store queries. QueryInventoryListener, or a query that can't start, clears it.
     */
    private boolean isQueryingInventory = false;
    /**
     * Product ids from the latest QueryInventory call; they limit which details and purchases the
     * listeners read from an inventory.
     */
    private String[] skusArr;
    /**
     * Last inventory from a successful query or refresh; FinishTransaction looks purchases up in
     * it.
     */
    private Inventory inventory;
    /**
     * Cached inventory reply that grows across queries; ExecuteQueryInventory uses it to skip ids
     * already known.
     */
    private QueryInventoryResult finalResult = null;

    /**
     * Request code for the purchase activity; OnActivityResult forwards results to iab so it can
     * finish that flow.
     */
    static final int RC_REQUEST = 10001;

    /**
     * Refreshes the inventory only to detect owned purchases; when another async call is running
     * it just logs and reports nothing.
     */
    private void UpdateInventoryPurchase() {
        try {
            iab.queryInventoryAsync(UpdateInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(LOG_TAG, "Error UpdateInventoryPurchase.");
        }
    }

    @Override
    public void ConnectToStore() {
        // Repeated calls while connected or connecting return early, so setup never runs twice at
        // once.
        if (mConnectState == ConnectState.CONNECTED || mConnectState == ConnectState.CONNECTING) {
            return;
        }
        super.ConnectToStore();
        // Without Init there is no key or context, so the state goes back to HAS_NOT_CONNECT and
        // no callback is sent.
        if (mHasInit) {
            if (iab == null) {
                iab = new IabHelper(mApp.getApplicationContext(), mKey);
                iab.enableDebugLogging(true);
            }
            iab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    CommonResult commonResult = new CommonResult(result.getResponse(), result.getMessage());
                    OnConnectToStoreFinished(commonResult);
                    // Any receiver left from an earlier setup is unregistered before a new one is
                    // registered, so at most one stays registered.
                    if (mBroadcastReceiver != null) mActivity.unregisterReceiver(mBroadcastReceiver);
                    mBroadcastReceiver = new IabBroadcastReceiver(ChannelGoogle.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
                    // The query that was waiting runs only after the state is set by
                    // OnConnectToStoreFinished, so a failed setup leads to an early return in
                    // ExecuteQueryInventory or a failed store call.
                    if (isWaitingForQueryInventory) {
                        isWaitingForQueryInventory = false;
                        ExecuteQueryInventory();
                    }
                }
            });
        } else {
            mConnectState = ConnectState.HAS_NOT_CONNECT;
        }
    }

    @Override
    public void receivedBroadcast() {
        Log.d(LOG_TAG, "Received broadcast notification. Querying inventory.");
        QueryInventoryAsyn();
    }

    @Override
    public void DisconnectToStore() {
        // The base call moves CONNECTED to DISCONNECTED, so a later QueryInventory reports code 2
        // and Buy reports not connected.
        super.DisconnectToStore();
        System.out.println("Android Studio: DisconnectToStore!!!");
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (iab != null) {
            iab.disposeWhenFinished();
            iab = null ;
        }
    }

    @Override
    public void QueryInventoryAsyn() {
        try {
            iab.queryInventoryAsync(QueryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(LOG_TAG, "Error QueryInventoryAsyn.");
        }
    }

    @Override
    public void QueryInventory(String productIds) {
        Log.d(LOG_TAG, "Android Query Inventory " + productIds);
        // Ids are comma-separated: "a,b" gives two, while "," gives an empty array and is rejected
        // with code 1.
        skusArr = productIds.split(",");
        if (skusArr.length == 0) {
            OnQueryInventoryFinished(new QueryInventoryResult(1, "Query Inventory product ids are invalid"));
            return;
        }
        if (mConnectState == ConnectState.CONNECTED) {
            ExecuteQueryInventory();
            return;
        }
        // While not yet connected, the ids are kept and the query is deferred to the setup
        // callback instead of failing.
        if (mConnectState == ConnectState.HAS_NOT_CONNECT || mConnectState == ConnectState.CONNECTING) {
            isWaitingForQueryInventory = true;
            return;
        }
        if (mConnectState == ConnectState.CONNECT_FAILED || mConnectState == ConnectState.DISCONNECTED) {
            OnQueryInventoryFinished(new QueryInventoryResult(2, "Connect failed or disconnected"));
            return;
        }
    }

    private void ExecuteQueryInventory() {
        // Only one store query runs at a time; a second request while one is in flight is dropped,
        // not queued.
        if (skusArr == null || skusArr.length == 0) { return; }
        if (isQueryingInventory) { return; }
        try {
            // Only query the skus that are not already in the cached result
            List<String> list = new ArrayList<>();
            // Example: skus {"a","b"} with "a" already cached leaves list ["b"], so only "b" is
            // fetched.
            for (String sku : skusArr) {
                boolean containSku = false;
                if (finalResult != null) {
                    List<StoreItemInfo> infoList = finalResult.getInventory();
                    if (infoList != null) {
                        for (StoreItemInfo info : infoList) {
                            if (sku.equals(info.getId())) {
                                containSku = true;
                                break;
                            }
                        }
                    }
                }
                if (!containSku) {
                    list.add(sku);
                }
            }
            // When every id is cached, the cached reply goes straight to Unity with no store call.
            if (list.isEmpty() && finalResult != null) {
                OnQueryInventoryFinished(finalResult);
                return;
            }
            isQueryingInventory = true;
            // The missing ids are passed as both the item and the subscription lists.
            iab.queryInventoryAsync(true, list, list, QueryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The flag is cleared here because no listener will run to clear it.
            isQueryingInventory = false;
            Log.d(LOG_TAG, "Error ExecuteQueryInventory.");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener QueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d(LOG_TAG, "Android Studio: onQueryInventoryFinished!!!");
            // Cleared first so a new query can start even if disposal makes the next line return
            // early.
            isQueryingInventory = false;
            if (iab == null) return;
            // Takes this query's code and message, and keeps the inventory entries found so far.
            List<StoreItemInfo> cached = finalResult == null ? null : finalResult.getInventory();
            finalResult = new QueryInventoryResult(result.getResponse(), result.getMessage());
            finalResult.setInventory(cached);
            // On failure, the reply carries the failing code together with the earlier cached
            // items.
            if (result.isSuccess() && skusArr != null && skusArr.length > 0) {
                ChannelGoogle.this.inventory = inventory;
                List<StoreItemInfo> list = new ArrayList<>();
                for(String sku : skusArr) {
                    SkuDetails skuDetail = inventory.getSkuDetails(sku);
                    if (skuDetail != null) {
                        StoreItemInfo info = new StoreItemInfo();
                        info.setId(sku);
                        info.setLocalCurrencyCode(skuDetail.getPriceCurrencyCode());
                        info.setLocalPrice(skuDetail.getPrice());
                        info.setPriceAmountMicros(skuDetail.getPriceAmountMicros());
                        list.add(info);
                    }
                }

                // Fresh entries come first in skusArr order, then the cached ones: with "a"
                // cached, a query for "b" gives [b, a].
                if (cached != null) {
                    for(StoreItemInfo info : cached) {
                        list.add(info);
                    }
                }
                finalResult.setInventory(list);
            }
            OnQueryInventoryFinished(finalResult);
            // Each query is followed by a purchase refresh, so any owned item is also reported to
            // Unity.
            UpdateInventoryPurchase();
        }
    };

    IabHelper.QueryInventoryFinishedListener UpdateInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "Android Studio: Update Inventory Finished");
            if (result.isSuccess() && skusArr != null && skusArr.length > 0) {
                ChannelGoogle.this.inventory = inventory;
                // Only the first owned purchase in skusArr order is reported per refresh, with
                // code 0.
                for(String sku : skusArr) {
                    Purchase purchase = inventory.getPurchase(sku);
                    if (purchase != null) {
                        GooglePlayPurchaseResult realPurchaseResult = new GooglePlayPurchaseResult(0, "");
                        realPurchaseResult.setProductId(purchase.getSku());
                        realPurchaseResult.setSignature(purchase.getSignature());
                        realPurchaseResult.setOriginalJson(purchase.getOriginalJson());
                        // The order id comes from the developer payload that Buy passed to
                        // launchPurchaseFlow.
                        realPurchaseResult.setOrderId(purchase.getDeveloperPayload());
                        OnPurchaseFinished(realPurchaseResult);
                        break;
                    }
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            GooglePlayPurchaseResult purchaseResult = new GooglePlayPurchaseResult(result.getResponse(), result.getMessage());
            // On success no reply is sent here; the refresh below finds the purchase and reports
            // it through UpdateInventoryListener.
            if (result.isSuccess()) {
                Log.d(LOG_TAG, "mOrderId : " + purchase.getOrderId());
                Log.d(LOG_TAG, "mToken : " + purchase.getToken());
                Log.d(LOG_TAG, "mPackageName : " + purchase.getPackageName());
                Log.d(LOG_TAG, "mSignature : " + purchase.getSignature());
                Log.d(LOG_TAG, "mPurchaseState : " + purchase.getPurchaseState());
                Log.d(LOG_TAG, "mDeveloperPayload : " + purchase.getDeveloperPayload());
                Log.d(LOG_TAG, "mOriginalJson : " + purchase.getOriginalJson());

                purchaseResult.setOrderId(purchase.getDeveloperPayload());
                purchaseResult.setProductId(purchase.getSku());
                purchaseResult.setOriginalJson(purchase.getOriginalJson());
                purchaseResult.setSignature(purchase.getSignature());

                // query inventory again to write inventory and purchase
                UpdateInventoryPurchase();
            } else {
                // Failures and cancellations are reported directly with the store's code and
                // message.
                OnPurchaseFinished(purchaseResult);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (iab == null) return;
            if (result.isSuccess()) {
                Log.d(LOG_TAG, "Consumption successful.");
                UpdateInventoryPurchase();
            }
            else {
                Log.e(LOG_TAG, "Error while consuming: " + result);
            }
        }
    };

    @Override
    public void Buy(String productId, String orderId) {
        // Buying needs a live connection; otherwise Unity at once gets code 1.
        if (mConnectState != ConnectState.CONNECTED) {
            GooglePlayPurchaseResult purchaseResult = new GooglePlayPurchaseResult(1, "Not connected to store");
            OnPurchaseFinished(purchaseResult);
            return;
        }
        Log.d(LOG_TAG, "Android Studio: Buy " + productId + ", OrderId:" + orderId);
        try {
            iab.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, orderId);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(LOG_TAG, "Error launching purchase flow. Another async operation in progress.");
            OnPurchaseFinished(new GooglePlayPurchaseResult(1, e.getMessage()));
        }
    }

    @Override
    public boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (iab != null) {
            // Delegates to the helper, which reports whether this result belonged to its purchase
            // flow.
            return iab.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    @Override
    public void FinishTransaction(String token) {
        Log.d(LOG_TAG, "Android Studio Finish Transaction:"+token);
        if (inventory != null) {
            // Only a purchase found in the last stored inventory is consumed; otherwise nothing
            // happens and no callback is sent.
            final Purchase purchase = inventory.getPurchase(token);
            if (purchase != null) {
                Log.d(LOG_TAG, "Google Pay, Consume:" + purchase.getSku() + ", Token:" + purchase.getToken());
                // The consumption starts on the UI thread and checks iab again there, since the
                // channel may have been disposed by then.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iab == null) return;
                        try{
                            iab.consumeAsync(purchase, mConsumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e){
                            Log.d(LOG_TAG, "Error consuming gas. Another async operation in progress.");
                            return;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void Clean() {
        // Releases the receiver and helper but leaves mConnectState as it is.
        Log.d(LOG_TAG, "Clean Google Pay Channel.");
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }

        if (iab != null) {
            iab.disposeWhenFinished();
            iab = null;
        }
    }

}
