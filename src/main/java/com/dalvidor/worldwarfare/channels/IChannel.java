/*
 * Declares the calls the game's scripts make on a store channel. Init receives the activity, a key
 * and the name of the listener that answers go to. OnActivityResult reports whether the channel
 * took an activity result.
 */
package com.dalvidor.worldwarfare.channels;

import android.app.Activity;
import android.content.Intent;

/**
 * A store channel, as the game's scripts call it. ChannelFactory hands out the one for the flavor.
 */
public interface IChannel {
    void Init(Activity activity, String key, String unityListenerName);

    void ConnectToStore();

    void DisconnectToStore();

    void QueryInventoryAsyn();

    void QueryInventory(String productIds);

    void Buy(String productId, String orderId);

    void FinishTransaction(String token);

    boolean OnActivityResult(int requestCode, int resultCode, Intent data);

    void Clean();
}
