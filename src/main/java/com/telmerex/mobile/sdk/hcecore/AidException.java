package com.telmerex.mobile.sdk.hcecore;

/**
 * No AID can be made for an id.
 */
public class AidException extends Exception {
    /**
     * Thrown by AidService.getAid for an id outside 0 to 0xFFFFFFFF.
     */
    public AidException(String message) {
        super(message);
    }
}
