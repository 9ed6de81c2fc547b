package com.assaabloy.mobilekeys.common.tools;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(CharSequence text) {
        // The null check comes first, so length is never called on null.
        return text == null || text.length() == 0;
    }
}
