package com.telmerex.mobile.sdk.lib;

/**
 * The id a BLE service or HCE AID is made from: the mobile app id or an LC project id.
 */
public enum BleReader {
    MobileAppIdMode,
    /**
     * Ids made from an LC project id rather than the app id.
     */
    ProjectIdMode
}
