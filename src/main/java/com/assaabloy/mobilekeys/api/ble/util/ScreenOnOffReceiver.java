/*
 * Forwards system screen-on and screen-off broadcasts to a listener, with both actions registered
 * on one filter against the application context.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen goes on or off, from register() to unRegister().
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

    private final ScreenOnOffListener listener;
    private final Context context;

    public ScreenOnOffReceiver(ScreenOnOffListener listener, Context context) {
        this.listener = listener;
        this.context = context.getApplicationContext();
    }

    /**
     * There is no registered flag here, so each register() must be paired with exactly one
     * unRegister(); unregistering a receiver the Context does not hold makes it throw.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(this, filter);
    }

    public void unRegister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; the listener runs on the thread that delivers the
        // broadcast, normally the main thread.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        }
    }

    public interface ScreenOnOffListener {
        void onScreenOn();

        void onScreenOff();
    }
}
