package com.telmerex.mobile.sdk.storage3;

import com.telmerex.mobile.sdk.storage.FolderException;

/**
 * The file store could not create, list, read or delete a file.
 */
public class FileStorageException extends FolderException {
    public FileStorageException(String message) {
        super(message);
    }

    public FileStorageException(Throwable cause) {
        super(cause);
    }

    public FileStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
