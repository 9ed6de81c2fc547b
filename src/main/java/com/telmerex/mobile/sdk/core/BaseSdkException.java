package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.CodedException;
import com.telmerex.mobile.sdk.common.ErrorCode;

/**
 * Abstract base that only forwards the error code, and an optional cause, to CodedException.
 */
abstract public class BaseSdkException extends CodedException {


    public BaseSdkException(ErrorCode error) {
        super(error);
    }

    public BaseSdkException(ErrorCode error, Throwable throwable) {
        super(error, throwable);
    }

    /**
     * Override only delegates to the superclass and adds no behaviour.
     */
    @Override
    public ErrorCode getError() {
        return super.getError();
    }
}
