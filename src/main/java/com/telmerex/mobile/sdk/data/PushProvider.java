package com.telmerex.mobile.sdk.data;

/**
 * Push service of the push token.
 */
public enum PushProvider {
    /**
     * UNKNOWN covers a token whose service is neither FCM nor GCM.
     */
    FCM, GCM, UNKNOWN
}
