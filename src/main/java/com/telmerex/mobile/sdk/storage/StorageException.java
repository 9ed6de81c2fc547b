package com.telmerex.mobile.sdk.storage;

/**
 * A plugin record store, record or file list failed.
 */
public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message is the cause's toString, as Throwable does.
     */
    public StorageException(Throwable cause) {
        super(cause);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
