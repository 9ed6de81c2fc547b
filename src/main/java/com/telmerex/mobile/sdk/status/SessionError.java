package com.telmerex.mobile.sdk.status;

/**
 * Why a BLE session with a reader failed.
 */
public enum SessionError {
    Timeout,
    AbortByApp,
    /**
     * Any failure that is neither a timeout nor an abort by the app.
     */
    GeneralError
}
