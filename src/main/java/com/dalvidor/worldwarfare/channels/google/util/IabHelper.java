/*
 * Wraps the Play Store's billing service in a bind-then-call lifecycle. startSetup binds the
 * service and checks support; queryInventoryAsync, launchPurchaseFlow with handleActivityResult,
 * and consumeAsync then call the bound service; disposeWhenFinished unbinds it. mAsyncOperation is
 * the single lock between these operations: flagStartAsync claims it and throws if it is taken,
 * and flagEndAsync releases it and carries out any dispose that was put off. Inventory and consume
 * work runs on a new thread, and finishAsync posts the release and the listener call to the main
 * looper. verifyPurchase gates every purchase that is reported, whether it comes from a purchase
 * result or from the owned list.
 */
package com.dalvidor.worldwarfare.channels.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks the Play Store's in-app billing service, version 3. One async operation runs at a time;
 * its listener is called on the main thread once the operation has ended. A purchase is reported
 * only when its signature verifies against the public key given to the constructor.
 */
public class IabHelper {
    /**
     * Codes the store returns under RESPONSE_CODE. The helper's own codes below are negative, so
     * they cannot clash with these.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes, for failures that the store did not answer.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    private static final String TAG = "IabHelper";
    /**
     * Passed as the first argument of every service call. isBillingSupported checks it during
     * setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * The key that holds the store's answer code, both in service Bundles and in the purchase
     * activity's result extras.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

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

    /**
     * Thrown by flagStartAsync while another operation holds the lock. The message names both the
     * refused operation and the running one.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper whatever thread creates the helper, so finishAsync always delivers
     * on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set only after in-app billing answers OK in onServiceConnected, and cleared on disconnect or
     * dispose. While it is null, service() throws RemoteException, which callers turn into -1001.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Decides whether queryInventoryAsync also reads subscriptions. A failed subscriptions check
     * leaves it false without failing setup.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * The running async operation, or null.
     */
    private String mAsyncOperation;
    /**
     * Set when disposeWhenFinished is called during an operation. flagEndAsync then performs the
     * dispose.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Stored by launchPurchaseFlow only once the store has given a buy intent.
     * handleActivityResult takes a result only when its request code matches and the listener is
     * still set, so clearing the listener is what makes later results be ignored.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Nothing is bound or decoded here. The key is first decoded by verifyPurchase, so a malformed
     * key only shows up as failed verification.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service, then reports whether in-app billing v3 is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The same connection object is later passed to unbindService, so it is kept in a field
        // and not rebuilt.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = mContext.getPackageName();
                IabResult result;
                try {
                    // In-app support is checked first. mService is assigned only when that check
                    // answers OK, so after an unsupported answer every service() call still
                    // throws.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mService = service;
                        mSubscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Billing v3 is not supported.");
                    }
                } catch (RemoteException e) {
                    result = remoteError(e);
                }
                logDebug("Setup finished: " + result);
                // Android calls onServiceConnected again after the service restarts, so the
                // listener can receive more than one setup result.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding is kept, because mServiceConn is not cleared; a later
                // onServiceConnected restores mService.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding to a service requires an explicit package on Android 5 and later, so the action
        // alone is not enough.
        intent.setPackage("com.android.vending");
        // A refused bind leaves nothing to unbind. mServiceConn is cleared so disposeWhenFinished
        // skips unbindService, and the listener hears code 3 synchronously on the caller's thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Reads owned purchases only; null SKU lists make querySkuDetails return OK without
        // calling the store.
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, final List<String> subsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The lock is claimed on the caller's thread before the worker starts, so a second call
        // throws at once rather than racing.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Order: in-app purchases, in-app details, then subscription purchases and
                    // details. The first non-OK code skips every later step, and that code is
                    // reported with "Inventory refresh failed."
                    int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, ITEM_TYPE_INAPP, itemSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inv, ITEM_TYPE_SUBS, subsSkus);
                        }
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Inventory refresh failed.");
                } catch (RemoteException e) {
                    result = remoteError(e);
                } catch (JSONException e) {
                    // A purchase or detail that fails to parse gives -1002. inv still reaches the
                    // listener, holding whatever was added before the failure.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON from the store.");
                }
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables.
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the store's purchase screen; the activity's result goes to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // Claimed before getBuyIntent. Every path that does not open the purchase screen releases
        // it before calling the listener.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // extraData is handed to the store with the request; Purchase later reads the
            // developerPayload field from the returned purchase JSON.
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the activity starts, so the result can be matched. The method then
                // returns with the lock still held until handleActivityResult.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-OK buy-intent answer is passed on to the listener with the store's own code.
            result = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = remoteError(e);
        }
        // A SendIntentException occurs after the listener has been stored, so it is cleared here
        // to stop a stray result from matching.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow that requestCode belongs to, and tells its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes or when no flow is pending, leaving the result to
        // the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and lock are cleared before parsing. A repeated delivery of the same result
        // then returns false, and the listener may start its next operation, such as a consume,
        // from inside the callback.
        mPurchaseListener = null;
        flagEndAsync();
        // A null intent counts as canceled. A missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        IabResult result;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // verifyPurchase is also false when the data, the signature or the key is missing, so
            // absent purchase data reports -1003 as well.
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(response, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else {
            // For example, an activity result of RESULT_CANCELED with response 0 is reported as 1;
            // a non-OK store code is passed on unchanged.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase failed.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Only the purchase token is sent, and the signature is not checked again
                    // here, so any Purchase built from the store's JSON can be consumed.
                    int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = remoteError(e);
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds the billing service now, or when the running async operation ends.
     */
    public void disposeWhenFinished() {
        // During an operation the dispose is only flagged. For example, if it is called
        // mid-consume, finishAsync's flagEndAsync unbinds before the consume listener runs.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
            return;
        }
        mDisposeAfterAsync = false;
        // The guard covers a refused bind and a second dispose; without it unbindService would
        // receive null or an already-unbound connection.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
    }

    private IInAppBillingService service() throws RemoteException {
        if (mService == null) {
            throw new RemoteException("Billing service is not connected.");
        }
        return mService;
    }

    /**
     * Reads the owned list page by page while the store returns a non-empty continuation token.
     * Each data entry pairs with the signature at the same index. An entry that fails verification
     * is only logged, so it stays owned at the store but is absent from inv. A later entry with
     * the same SKU replaces an earlier one in the map.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    logDebug("Not reported, signature verification failed: " + dataList.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
        // A null or empty list returns OK without a store call.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList requires that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(json);
            inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True when the store's RSA signature (SHA1withRSA) of signedData verifies against the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Missing input returns false rather than throwing.
        if (signedData == null || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // The key is decoded on every call as X.509 public-key bytes for RSA.
            byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        // Cleared before the dispose check, so disposeWhenFinished finds no running operation and
        // unbinds.
        mAsyncOperation = null;
        if (mDisposeAfterAsync) {
            disposeWhenFinished();
        }
    }

    /**
     * On the main thread: ends the async operation, then runs its callback.
     */
    private void finishAsync(final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lock is released before the callback, so the callback can start the next
                // operation without getting IabAsyncInProgressException.
                flagEndAsync();
                callback.run();
            }
        });
    }

    private IabResult remoteError(RemoteException e) {
        return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e.getMessage());
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
