package com.telmerex.mobile.sdk.blelib;

/**
 * A BLE library call failed. It is unchecked: the library adapter throws it through Lombok's
 * SneakyThrows, and the plugin catches it where it calls the adapter.
 */
public class BleLibException extends RuntimeException {
    /**
     * Kept so the catcher can tell a timeout or an overload from a general failure.
     */
    private final BleErrorCode error;

    public BleLibException(BleErrorCode error, String message) {
        super(message);
        this.error = error;
    }

    public BleLibException(BleErrorCode error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    public BleErrorCode getError() {
        return error;
    }
}
