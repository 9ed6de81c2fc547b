package com.telmerex.mobile.sdk.connection;

/**
 * Who sends an LC service request; only LC is accepted.
 */
public enum CallerType {
    LC
}
