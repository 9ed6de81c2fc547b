package com.telmerex.mobile.sdk.common;

/**
 * A failure that carries the SDK's internal error.
 */
public interface ApiFailure {

    /**
     * CodedException returns the error it was built with.
     */
    ErrorInfo getErrorInfo();
}
