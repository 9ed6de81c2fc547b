/*
 * Carries the ErrorInfo of a failed backend call through BaseSdkException, with or without its
 * cause.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure reported by the backend.
 */
public class BackendException extends BaseSdkException {

    public BackendException(ErrorInfo error) {
        super(error);
    }

    public BackendException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }
}
