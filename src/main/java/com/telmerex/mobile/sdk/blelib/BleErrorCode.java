package com.telmerex.mobile.sdk.blelib;

/**
 * Why the BLE library failed.
 */
public enum BleErrorCode {
    Timeout,
    AbortedByApp,
    GeneralError,
    /**
     * Thrown by the engine when central scans start too often within the configured window.
     */
    InterfaceOverload
}
