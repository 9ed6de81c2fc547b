package com.telmerex.mobile.sdk.api.types;

/**
 * Push service of the push token.
 */
public enum PushType {
    FCM, GCM
}
