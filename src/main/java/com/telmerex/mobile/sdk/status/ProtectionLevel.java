package com.telmerex.mobile.sdk.status;

/**
 * How the plugin's database is protected; NONE keeps it in plain (legacy) mode.
 */
public enum ProtectionLevel {
    /**
     * NONE is the plain legacy mode, a separate value from NO_PROTECTION.
     */
    NONE,
    NO_PROTECTION,
    SW_PROTECTION,
    OS_PROTECTION,
    HW_PROTECTION
}
