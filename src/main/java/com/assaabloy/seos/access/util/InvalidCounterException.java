package com.assaabloy.seos.access.util;

/**
 * A cryptogram was valid for another counter than the expected one; the device's counter is kept.
 */
public class InvalidCounterException extends SeosException {

    private final short counter;

    public InvalidCounterException(short counter) {
        super("Cryptogram computed with counter " + counter);
        this.counter = counter;
    }

    public short getCounter() {
        return counter;
    }
}
