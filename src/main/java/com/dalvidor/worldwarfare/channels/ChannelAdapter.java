/*
 * Holds the connection state and Unity bridge that store channels share, and sends each store
 * outcome to Unity as JSON. Init must run first; it stores the activity, key and listener name
 * once. Subclasses drive the store and call the protected On...Finished methods, which serialize
 * the result with Gson and pass it to UnitySendMessage, addressed to the listener object named in
 * Init.
 */
package com.dalvidor.worldwarfare.channels;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public abstract class ChannelAdapter implements IChannel {
    protected final String LOG_TAG = "AndroidChannel" ;
    protected boolean mHasInit = false ;
    protected Activity mActivity ;
    protected Application mApp ;
    protected String mKey ;
    protected String mUnityListenerName ;
    /**
     * Holds one of the ConnectState values; subclasses read it to decide whether to query, buy or
     * defer.
     */
    protected int mConnectState = ConnectState.HAS_NOT_CONNECT;

    protected class ConnectState {
        public final static int HAS_NOT_CONNECT = 0;
        public final static int CONNECTING      = 1;
        public final static int CONNECT_FAILED  = 2;
        public final static int CONNECTED       = 3;
        public final static int DISCONNECTED    = 4;
    }

    @Override
    public void Init(Activity activity, String key, String unityListenerName) {
        // Invalid arguments return silently and leave mHasInit false, so a later valid call can
        // still initialize.
        if (activity == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(unityListenerName)) {
            return;
        }
        // Only the first valid call takes effect; later calls keep the original activity, key and
        // listener name.
        if (mHasInit) {
            return;
        }
        System.out.println("Android Studio: Init!!!");
        mHasInit = true ;
        mActivity = activity ;
        mApp = activity.getApplication();
        mKey = key ;
        mUnityListenerName = unityListenerName ;
    }

    @Override
    public void ConnectToStore() {
        // The base step only marks the attempt; a subclass starts the real connection and reports
        // through OnConnectToStoreFinished.
        mConnectState = ConnectState.CONNECTING;
    }

    @Override
    public void DisconnectToStore() {
        // Only a live connection becomes DISCONNECTED; other states, such as CONNECTING, are left
        // unchanged.
        if (mConnectState == ConnectState.CONNECTED) {
            mConnectState = ConnectState.DISCONNECTED;
        }
    }

    protected void OnConnectToStoreFinished(CommonResult result) {
        // The state is set before Unity is messaged, so it reflects the result even if
        // serialization or the send throws.
        mConnectState = result.IsSuccess() ? ConnectState.CONNECTED : ConnectState.CONNECT_FAILED;
        try {
            System.out.println("Android Studio Connect Result:" + result);
            Gson gson = new Gson();
            String json = gson.toJson(result);
            System.out.println("Android Studio Connect Result JSON:" + json);
            UnityPlayer.UnitySendMessage(mUnityListenerName, "OnConnectToStoreFinished", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void OnQueryInventoryFinished(QueryInventoryResult result) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(result);
            System.out.println("Android Studio Inventory Result:" + json);
            UnityPlayer.UnitySendMessage(mUnityListenerName, "OnQueryInventoryFinished", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void OnPurchaseFinished(Object result) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(result);
            UnityPlayer.UnitySendMessage(mUnityListenerName, "OnPurchaseFinished", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

}
