/*
 * Forwards every broadcast it receives to one listener and ignores the intent, so the filter it is
 * registered with decides which actions count.
 */
package com.dalvidor.worldwarfare.channels.google.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener of each broadcast it receives, such as the store's PURCHASES_UPDATED.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read, and the listener is called without a null check, so the
        // constructor must be given one.
        mListener.receivedBroadcast();
    }
}
