package com.telmerex.mobile.sdk.hce;

/**
 * Host card emulation could not be started, or an id could not be put on or off it.
 */
public class HceException extends Exception {
    /**
     * The message becomes cause.toString(), as Exception(Throwable) sets it.
     */
    public HceException(Throwable cause) {
        super(cause);
    }
}
