package com.assaabloy.seos.access.domain;

/**
 * The applet's one-time-password counter.
 */
public final class OtpCounter extends SeosObject {

    public OtpCounter(SeosTag tag, byte[] data) {
        super(tag, data);
    }

    /** The value bytes as an unsigned big-endian number. */
    public long counter() {
        long counter = 0;
        for (byte b : seosData()) {
            // Eight value bytes fill the long, and more shift the first ones out; 01 00 gives 256.
            counter = (counter << 8) | (b & 0xFF);
        }
        return counter;
    }
}
