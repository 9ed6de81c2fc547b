package com.assaabloy.mobilekeys.api.ble;

/**
 * The steps of a BLE session with a reader after connecting.
 */
public enum SessionState {
    REQUESTING_MTU_UPDATE,
    REQUEST_CONNECTION_PRIORITY
}
