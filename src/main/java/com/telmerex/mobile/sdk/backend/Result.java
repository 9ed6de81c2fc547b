/*
 * Holds either the value or the exception of one backend call. hasValue checks only the value, so
 * a Result built from a null value reads as a failure.
 */
package com.telmerex.mobile.sdk.backend;

public class Result {
    private Exception error;
    private Object value;

    public Result(Exception error) {
        this.error = error;
    }

    public Result(Object value) {
        this.value = value;
    }

    public Exception getError() {
        return error;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasValue() {
        return this.value != null;
    }
}
