package com.telmerex.mobile.sdk.types;

/**
 * Operating system of the phone, as sent to the backend.
 */
public enum CredentialList {
    /**
     * valueOf with any name other than these three throws IllegalArgumentException.
     */
    ANDROID, IOS, UNKNOWN
}
