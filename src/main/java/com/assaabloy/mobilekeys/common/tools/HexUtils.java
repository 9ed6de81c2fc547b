package com.assaabloy.mobilekeys.common.tools;

/**
 * Hexadecimal text for byte arrays: two upper-case digits a byte, no separators.
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            // Null gives the empty string, not "null".
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first; the mask drops the sign bits the shift brings in, so byte -1
            // (0xFF) gives "FF".
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Reads pairs of hex digits in either case; spaces are skipped. An odd count of digits or any
     * other character throws IllegalArgumentException.
     */
    public static byte[] toBytes(String hex) {
        // A null string throws NullPointerException here.
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Example: "0a" reads as 0x0A, and so does "0 A", because the space is removed first.
            bytes[i] = (byte) ((digit(digits.charAt(2 * i)) << 4) | digit(digits.charAt(2 * i + 1)));
        }
        return bytes;
    }

    private static int digit(char c) {
        int value = Character.digit(c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + c);
        }
        return value;
    }
}
