package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.status.InterfaceStatus;

/**
 * A connection context refused data, with the plugin status saying why.
 */
public class ConnectionException extends Exception {
    private final InterfaceStatus errorCode;

    public ConnectionException(InterfaceStatus code, String message) {
        super(message);
        this.errorCode = code;
    }

    public InterfaceStatus getErrorCode() {
        return errorCode;
    }
}
