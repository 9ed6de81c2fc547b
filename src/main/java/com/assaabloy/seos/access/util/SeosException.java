package com.assaabloy.seos.access.util;

/**
 * A failure in the SEOS protocol layer.
 */
public class SeosException extends RuntimeException {

    /**
     * Unchecked, so protocol failures pass through callers without throws clauses.
     */
    public SeosException(String message) {
        super(message);
    }

    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}
