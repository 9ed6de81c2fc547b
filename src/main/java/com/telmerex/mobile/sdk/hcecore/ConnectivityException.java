package com.telmerex.mobile.sdk.hcecore;

/**
 * NFC card emulation cannot be used, or an AID service is unknown or could not be changed.
 */
public class ConnectivityException extends Exception {
    public ConnectivityException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString(), as Exception(Throwable) sets it.
     */
    public ConnectivityException(Throwable cause) {
        super(cause);
    }
}
