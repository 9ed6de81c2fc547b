package com.telmerex.mobile.sdk.status;

/**
 * The plugin's interfaces: the three RF interfaces and LC, the context of the LC service requests.
 */
public enum InterfaceType {
    BLE_CENTRAL,
    BLE_PERIPHERAL,
    HCE,
    /**
     * LC is not an RF interface but the context of service requests.
     */
    LC,
    UNKNOWN
}
