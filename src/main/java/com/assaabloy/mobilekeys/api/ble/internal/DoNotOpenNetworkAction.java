package com.assaabloy.mobilekeys.api.ble.internal;

/**
 * Runs when an opening that must go over the network cannot.
 */
public interface DoNotOpenNetworkAction {

    /**
     * Takes nothing in; whatever the action needs, it holds itself.
     */
    void run();
}
