package com.assaabloy.seos.access.internal.util;

/**
 * Bits of a byte.
 */
public final class BitOperation {

    private BitOperation() {
    }

    /** Whether bit {@code bit} (0 the lowest) of the byte is set. */
    public static boolean isBitSet(byte value, int bit) {
        // Works for bit 7 of a negative byte too: the sign-extended shift still leaves that bit
        // lowest.
        return ((value >> bit) & 1) == 1;
    }
}
