package com.assaabloy.seos.access.internal.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** A copy of the array, or null for null. */
    public static byte[] copy(byte[] array) {
        // A shallow clone, which for bytes copies every value.
        return array == null ? null : array.clone();
    }
}
