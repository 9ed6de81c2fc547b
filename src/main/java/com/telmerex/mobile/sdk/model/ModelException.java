/*
 * Wraps an ErrorInfo, optionally with an underlying cause, as this module's exception. Both
 * constructors and getError defer to BaseSdkException.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Exception of this module, carrying an {@link ErrorInfo}.
 */
public class ModelException extends BaseSdkException {

    public ModelException(ErrorInfo error) {
        super(error);
    }

    public ModelException(ErrorInfo error, Throwable inner) {
        super(error, inner);
    }

    @Override
    public ErrorInfo getError() {
        return super.getError();
    }
}
