/*
 * Base of the SDK's checked exceptions, which turns its ErrorInfo into the exception message;
 * getError and getErrorInfo return the same object.
 */
package com.telmerex.mobile.sdk.common;

/**
 * Base of the SDK's checked exceptions: each carries an {@link ErrorInfo}.
 */
public class CodedException extends Exception implements ApiFailure {

    private final ErrorInfo error;

    public CodedException(ErrorInfo error) {
        // String.valueOf makes a null error the message "null" instead of failing.
        super(String.valueOf(error));
        this.error = error;
    }

    public CodedException(ErrorInfo error, Throwable cause) {
        super(String.valueOf(error), cause);
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }

    @Override
    public ErrorInfo getErrorInfo() {
        return error;
    }
}
