/*
 * Enumerates NFC and BLE version values, two for each transport.
 */
package com.oblevex.justinmobile.obscured;

public enum NfcBleVersion {
    VERSION_NFC_1,
    VERSION_NFC_2,
    VERSION_BLE_1,
    VERSION_BLE_2
}
