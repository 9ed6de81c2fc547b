package com.assaabloy.mobilekeys.common.tools;

/**
 * Defensive copies of arrays; a null array copies to null.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * clone copies the bytes, so later writes to either array are not seen by the other.
     */
    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }

    /** Copies each row as well, so the copy shares no array with the original. */
    public static byte[][] copy(byte[][] arrays) {
        if (arrays == null) {
            return null;
        }
        byte[][] copy = new byte[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            // A null row stays null in the copy.
            copy[i] = copy(arrays[i]);
        }
        return copy;
    }
}
