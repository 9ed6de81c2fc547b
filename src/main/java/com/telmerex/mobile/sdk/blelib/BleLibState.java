package com.telmerex.mobile.sdk.blelib;

/**
 * The state of an RF library as the plugin sees it.
 */
public enum BleLibState {
    LibStateUnknown,
    LibStateInitDone,
    LibStateDisabled,
    LibStateEnabled,
    LibStateConnected,
    LibStateDisconnected,
    LibStateErrorNotSupported,
    LibStateErrorNotActivated,
    LibStateErrorGeneral
}
