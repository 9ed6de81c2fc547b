package com.assaabloy.mobilekeys.api;

/**
 * Receives the SDK's events of the types it registered for.
 */
public interface EventReceiver {

    /**
     * The event's type is not fixed here; receivers check it before casting.
     */
    void onEvent(Object event);
}
