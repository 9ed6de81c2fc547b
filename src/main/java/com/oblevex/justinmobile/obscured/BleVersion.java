/*
 * Enumerates two BLE version values as a fixed set of constants.
 */
package com.oblevex.justinmobile.obscured;

public enum BleVersion {
    VERSION_BLE_1,
    VERSION_BLE_2
}
