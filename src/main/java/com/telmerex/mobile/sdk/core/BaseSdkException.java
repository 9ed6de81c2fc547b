/*
 * Abstract base for the SDK's coded exceptions: both constructors pass the ErrorInfo, and
 * optionally a cause, to CodedException, and getError only delegates upward.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.CodedException;
import com.telmerex.mobile.sdk.common.ErrorInfo;

abstract public class BaseSdkException extends CodedException {


    public BaseSdkException(ErrorInfo error) {
        super(error);
    }

    public BaseSdkException(ErrorInfo error, Throwable throwable) {
        super(error, throwable);
    }

    @Override
    public ErrorInfo getError() {
        return super.getError();
    }
}
