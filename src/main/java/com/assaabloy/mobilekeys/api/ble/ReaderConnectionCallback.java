package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;

import app.codec.EventForwarder;

/**
 * Hands the SDK's reader connection events, as its event bus carries them, to the app's listener
 * from registerReceiver() to unregisterReceiver().
 */
public class ReaderConnectionCallback extends EventForwarder<ReaderConnectionListener> {

    public ReaderConnectionCallback(Context context) {
        super(context, HceConnectionEvent.class,
                (listener, event) -> ((HceConnectionEvent) event).tell((ReaderConnectionListener) listener));
    }
}
