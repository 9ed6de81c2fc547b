package com.android.tools.r8;

/**
 * Stand-in for R8's synthetic string helper that the minified code calls: it concatenates.
 */
public final class a {
    public static String a(String first, String second) {
        return first + second;
    }

    public static StringBuilder b(String start) {
        return new StringBuilder(start);
    }
}
