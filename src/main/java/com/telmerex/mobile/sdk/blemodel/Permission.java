package com.telmerex.mobile.sdk.blemodel;

/**
 * What a reader may do with a characteristic of the plugin's GATT service.
 */
public enum Permission {
    ReadOnly,
    WriteOnly
}
