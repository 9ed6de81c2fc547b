package com.telmerex.mobile.sdk.blemodel;

/**
 * Where a BLE service is on its way on and off: made, waiting to be enabled (with or without
 * Bluetooth on), enabled, disabled.
 */
public enum ServiceState {
    Init,
    PreEnabled,
    PreEnabled_No_BLE,
    Enabled,
    Disabled
}
