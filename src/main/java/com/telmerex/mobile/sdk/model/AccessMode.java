package com.telmerex.mobile.sdk.model;

/**
 * Who opens a secure channel.
 */
public enum AccessMode {
    /**
     * The only value; ProtectionBasic.initialize refuses only null.
     */
    READER_PLUGIN
}
