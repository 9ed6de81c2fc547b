package com.assaabloy.seos.access.internal.util;

/**
 * Hexadecimal text for the SEOS layer; the same format as the mobile keys' HexUtils.
 */
public final class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        // Delegates, so case and handling of null come from the mobile keys' HexUtils.
        return com.assaabloy.mobilekeys.common.tools.HexUtils.toHex(bytes);
    }

    public static String toHex(byte value) {
        return toHex(new byte[] {value});
    }

    public static byte[] toBytes(String hex) {
        return com.assaabloy.mobilekeys.common.tools.HexUtils.toBytes(hex);
    }
}
