package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;

import app.codec.BleConnectionEvent;
import app.codec.EventForwarder;

/**
 * Hands the SDK's reader connection events, as its event bus carries them, to the app's listener
 * from registerReceiver() to unregisterReceiver(): NFC's (HCE) and BLE's openings.
 */
public class ReaderConnectionCallback extends EventForwarder<ReaderConnectionListener> {

    /**
     * A second forwarder, because the base class carries one event class only; this one carries
     * BLE events.
     */
    private final EventForwarder<ReaderConnectionListener> bleOpenings;

    public ReaderConnectionCallback(Context context) {
        super(context, HceConnectionEvent.class,
                (listener, event) -> ((HceConnectionEvent) event).tell((ReaderConnectionListener) listener));
        bleOpenings = new EventForwarder<>(context, BleConnectionEvent.class,
                (listener, event) -> ((BleConnectionEvent) event).tell((ReaderConnectionListener) listener));
    }

    @Override
    public void registerReceiver(ReaderConnectionListener listener) {
        // Both forwarders get the same listener, so it hears HCE and BLE events alike.
        super.registerReceiver(listener);
        bleOpenings.registerReceiver(listener);
    }

    @Override
    public void unregisterReceiver() {
        // Both are unregistered together, keeping the two registrations in step.
        super.unregisterReceiver();
        bleOpenings.unregisterReceiver();
    }
}
