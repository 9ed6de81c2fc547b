package com.telmerex.mobile.sdk.storage;

/**
 * Files were accessed while another access held or waited for them.
 */
public class FileAccessException extends Exception {
    /**
     * Carries only a message, no cause.
     */
    public FileAccessException(String message) {
        super(message);
    }
}
