package com.telmerex.mobile.sdk.exception;

import com.telmerex.mobile.sdk.common.ApiFailure;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.BaseSdkException;

/**
 * Failure of a backend request: the HTTP client's, a response's or a synchronisation step's.
 */
public class ApiException2 extends BaseSdkException {

    public ApiException2(ErrorInfo error) {
        super(error);
    }

    public ApiException2(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }

    /**
     * Wraps another layer's failure, which is kept as the cause when it is an exception.
     */
    public ApiException2(ErrorInfo error, ApiFailure cause) {
        // An ApiFailure that is not a Throwable leaves no cause; only the given ErrorInfo is kept.
        super(error, cause instanceof Throwable ? (Throwable) cause : null);
    }
}
