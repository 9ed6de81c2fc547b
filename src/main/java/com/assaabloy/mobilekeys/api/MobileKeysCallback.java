package com.assaabloy.mobilekeys.api;

/**
 * Told how an endpoint transaction (setup, update, unregistration) ended.
 */
public interface MobileKeysCallback {

    void handleMobileKeysTransactionCompleted();

    /**
     * The exception carries the error code that tells why.
     */
    void handleMobileKeysTransactionFailed(MobileKeysException exception);
}
