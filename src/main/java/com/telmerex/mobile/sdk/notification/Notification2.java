package com.telmerex.mobile.sdk.notification;

/**
 * How the backend sends the registration PIN.
 */
public enum Notification2 {
    /**
     * NONE: the PIN goes out by neither email nor SMS.
     */
    EMAIL, SMS, NONE
}
