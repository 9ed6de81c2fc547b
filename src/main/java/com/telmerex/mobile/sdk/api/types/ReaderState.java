package com.telmerex.mobile.sdk.api.types;

/**
 * Advertised state of a reader that was found.
 */
public enum ReaderState {
    CONNECTABLE, SLEEP
}
