package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/**
 * Hands the SDK's reader connection events to the app's listener, from registerReceiver() to
 * unregisterReceiver(). The events come through the SDK's event bus (app/codec's
 * EventForwarder), which this class joins once app/codec is built; until then it keeps the
 * listener.
 */
public class ReaderConnectionCallback {

    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
    }

    public void unregisterReceiver() {
        this.listener = null;
    }
}
