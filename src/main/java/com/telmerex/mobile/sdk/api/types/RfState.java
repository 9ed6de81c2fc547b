package com.telmerex.mobile.sdk.api.types;

/**
 * State of an RF interface as reported to the app.
 */
public enum RfState {
    ACTIVATED, DEACTIVATED, HARDWARE_ENABLED, NOT_HARDWARE_ENABLED, NOT_SUPPORTED, UNKNOWN
}
