/*
 * Unchecked failure in using the secure element; SecureElementConnectionException extends it for
 * connections.
 */
package com.assaabloy.mobilekeys.api.secureelement;

public class SecureElementException extends RuntimeException {

    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
