package com.telmerex.mobile.sdk.data;

/**
 * Where an LC message for the backend comes from: a reader (host) or the app on the phone.
 */
public enum MessageOrigin {
    /**
     * No value is attached; the ordinal follows this order.
     */
    HOST, MOB
}
