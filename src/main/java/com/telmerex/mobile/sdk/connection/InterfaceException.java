/*
 * Checked exception that carries an InterfaceStatus code with a detail message, so
 * InterfaceController can rethrow a caught one and keep both values.
 */
package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.status.InterfaceStatus;

public class InterfaceException extends Exception {
    private InterfaceStatus errorCode;
    private String detailMessage;

    public InterfaceException(InterfaceStatus code, String message) {
        super(message);
        this.errorCode = code;
        this.detailMessage = message;
    }

    /**
     * Used when only the status matters; getDetailMessage then returns an empty string, not null.
     */
    public InterfaceException(InterfaceStatus code) {
        super("");
        this.errorCode = code;
        this.detailMessage = "";
    }

    public String getDetailMessage() {
        return this.detailMessage;
    }

    public InterfaceStatus getErrorCode() {
        return this.errorCode;
    }
}
