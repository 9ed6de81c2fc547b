package com.assaabloy.mobilekeys.api.ble;

/**
 * How near a reader must be, by its signal strength, before an opening is tried.
 */
public enum RssiSensitivity {
    /**
     * name() is what ThunderhoofStatistics parses from the server's string.
     */
    HIGH,
    NORMAL
}
