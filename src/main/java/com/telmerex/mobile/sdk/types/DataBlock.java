package com.telmerex.mobile.sdk.types;

/**
 * How an LC message's file keys are carried.
 */
public enum DataBlock {
    /**
     * Constants are singletons, so comparing with == is enough to test for PLAIN.
     */
    PLAIN, ENCRYPTED_MACED_FILE_KEYS, UNKNOWN
}
