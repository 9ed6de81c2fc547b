package com.telmerex.mobile.sdk.api.types;

/**
 * How the backend sends the registration PIN to the user.
 */
public enum NotificationType {
    EMAIL, SMS
}
