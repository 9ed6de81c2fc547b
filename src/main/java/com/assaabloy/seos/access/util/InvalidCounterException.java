package com.assaabloy.seos.access.util;

/**
 * A cryptogram was valid for another counter than the expected one; the device's counter is kept.
 */
public class InvalidCounterException extends SeosException {

    /**
     * A short, so the message shows it signed: 0xFFFF prints as -1.
     */
    public InvalidCounterException(short counter) {
        super("Cryptogram computed with counter " + counter);
    }
}
