package com.telmerex.mobile.sdk.api.types;

/**
 * How an LC message's file keys are carried.
 */
public enum LcMessageMode {
    PLAIN, ENCRYPTED_MACED_FILE_KEYS
}
