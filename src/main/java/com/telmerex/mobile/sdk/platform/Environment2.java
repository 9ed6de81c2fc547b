package com.telmerex.mobile.sdk.platform;

/**
 * Devices known to support host card emulation without the checks; none is listed.
 */
public final class Environment2 {

    private Environment2() {
    }

    /**
     * Always false, so every device goes through the checks.
     */
    public static boolean isSupportedDevice() {
        return false;
    }
}
