package com.telmerex.mobile.sdk.lib;

/**
 * The role of an RF interface, or of a reader met on it.
 */
public enum BleDevice {
    BLE_Central,
    BLE_Peripheral,
    NFC_HCE,
    /**
     * Stands for a role that none of the other three names.
     */
    BLE_Unknown
}
