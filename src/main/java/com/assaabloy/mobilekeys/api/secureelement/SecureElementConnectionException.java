package com.assaabloy.mobilekeys.api.secureelement;

/**
 * The secure element could not be reached.
 */
public class SecureElementConnectionException extends SecureElementException {

    /**
     * Keeps the underlying cause for whoever catches SecureElementException.
     */
    public SecureElementConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
