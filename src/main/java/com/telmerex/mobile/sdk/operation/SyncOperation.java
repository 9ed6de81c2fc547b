package com.telmerex.mobile.sdk.operation;

/**
 * What the backend's answer to a synchronisation asks for next: another round (SYNCHRONIZE_META,
 * MORE_AVAILABLE), a retry later (NOP) or nothing (DONE).
 */
public enum SyncOperation {
    SYNCHRONIZE_META,
    MORE_AVAILABLE,
    /**
     * Unlike DONE, NOP does not end synchronisation.
     */
    NOP,
    DONE
}
