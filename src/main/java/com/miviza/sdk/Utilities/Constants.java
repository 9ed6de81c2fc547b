package com.miviza.sdk.Utilities;

/**
 * State shared across the SDK.
 */
public final class Constants {
    /** True once the running scan has reported its end through stopScan; a new scan clears it. */
    public static boolean IS_SCANNING_STOPPED = true;

    /**
     * Holds only static state and has no instances.
     */
    private Constants() {
    }
}
