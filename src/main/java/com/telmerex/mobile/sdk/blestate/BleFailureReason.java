package com.telmerex.mobile.sdk.blestate;

/**
 * Why the engine lost a reader.
 */
public enum BleFailureReason {
    /**
     * Also reported when a connection does not come up within the connect timeout.
     */
    Timeout,
    AbortByApp,
    GeneralError
}
