package com.assaabloy.mobilekeys.api;

/**
 * A transaction callback that is also told of each step of the transaction.
 */
public interface MobileKeysProgressCallback extends MobileKeysCallback {

    /**
     * Steps arrive here in addition to the completion methods it inherits.
     */
    void handleMobileKeysTransactionProgress(ProgressEvent event);
}
