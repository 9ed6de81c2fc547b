/*
 * Reports a failed plugin store operation as a FolderException, from a message or a cause.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.storage.FolderException;

/**
 * A plugin store operation failed.
 */
public class StoreException extends FolderException {
    public StoreException(String message) {
        super(message);
    }

    public StoreException(Throwable cause) {
        super(cause);
    }
}
