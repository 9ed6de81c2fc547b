package com.assaabloy.seos.access;

/**
 * A session with the applet could not be opened or went wrong.
 */
public class SessionException extends Exception {

    public SessionException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as an IOException from sending the selection.
     */
    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
