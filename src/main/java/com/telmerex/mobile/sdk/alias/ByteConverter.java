package com.telmerex.mobile.sdk.alias;

/**
 * Turns the hex file names of the alias table back into the file ids they name.
 */
final class ByteConverter {

    private ByteConverter() {
    }

    static byte[] toBytes(String hex) {
        // An odd length drops the last digit: "abc" gives the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
