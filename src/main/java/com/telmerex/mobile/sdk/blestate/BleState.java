package com.telmerex.mobile.sdk.blestate;

/**
 * The state of one BLE role in the engine.
 */
public enum BleState {
    Unknown,
    /**
     * Reported by the engine for a role with no service on, at start and on Bluetooth changes.
     */
    InitDone,
    Idle,
    Advertising,
    Scanning,
    NotActivated,
    NotSupported,
    NotAuthorized
}
