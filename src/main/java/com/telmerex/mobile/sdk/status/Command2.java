package com.telmerex.mobile.sdk.status;

/**
 * How an LC message travels between the phone and a reader: plain, or with encrypted and MACed
 * file keys. Each has its own queue in a connection context.
 */
public enum Command2 {
    PLAIN,
    /**
     * File keys encrypted and MACed, queued apart from PLAIN.
     */
    ENCRYPTED_MACED_FILE_KEYS
}
