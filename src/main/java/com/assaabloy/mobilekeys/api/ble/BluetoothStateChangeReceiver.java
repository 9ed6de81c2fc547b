/*
 * Turns Bluetooth adapter broadcasts into a plain callback: register() subscribes to adapter state
 * changes, onReceive() keeps only the settled on and off states, and unregister() ends the
 * subscription.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when Bluetooth is switched on or off, from register() to unregister().
 */
public class BluetoothStateChangeReceiver extends BroadcastReceiver {

    private final BluetoothStateListener listener;
    private final Context context;
    /**
     * Guards both register() and unregister(), so repeated calls are harmless and the Context is
     * never asked to unregister a receiver it does not hold, which would throw.
     */
    private boolean registered;

    public BluetoothStateChangeReceiver(BluetoothStateListener listener, Context context) {
        this.listener = listener;
        this.context = context.getApplicationContext();
    }

    public void register() {
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Transitional states and a missing extra, read as ERROR, are dropped; the listener is not
        // told which state was reached, so it must ask the adapter itself.
        if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
            listener.onStateChanged();
        }
    }

    public interface BluetoothStateListener {
        void onStateChanged();
    }
}
