package com.telmerex.mobile.sdk.types;

/**
 * An RF interface of the phone, as the core names it.
 */
public enum InterfaceKind {
    /**
     * The two BLE roles are separate kinds; HCE is NFC host card emulation.
     */
    BLE_CENTRAL, BLE_PERIPHERAL, HCE, UNKNOWN
}
