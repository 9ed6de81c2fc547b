package com.telmerex.mobile.sdk.storage;

/**
 * The plugin's database or file folder could not be opened, protected or read.
 */
public class FolderException extends Exception {
    public FolderException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message is the cause's toString, as Throwable does.
     */
    public FolderException(Throwable cause) {
        super(cause);
    }

    public FolderException(String message, Throwable cause) {
        super(message, cause);
    }
}
