package com.telmerex.mobile.sdk.api.types;

/**
 * The RF interfaces of the phone that readers talk to.
 */
public enum RfInterface {
    BLE_CENTRAL, BLE_PERIPHERAL, NFC_HCE
}
