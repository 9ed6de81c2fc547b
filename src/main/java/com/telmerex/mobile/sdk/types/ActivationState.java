package com.telmerex.mobile.sdk.types;

/**
 * State of an RF interface as the plugin reports it.
 */
public enum ActivationState {
    /**
     * The order fixes each constant's ordinal, so reordering changes ordinal() and compareTo.
     */
    ACTIVATED, DEACTIVATED, HW_ENABLED, NOT_HW_ENABLED, NOT_SUPPORTED, OTHER, UNKNOWN
}
