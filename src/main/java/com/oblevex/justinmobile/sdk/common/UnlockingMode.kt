package com.oblevex.justinmobile.sdk.common

/**
 * How the lock is to be opened; office mode is handed to the lock in its own key tag.
 */
enum class UnlockingMode(val value: Byte) {
    /**
     * value is the byte carried: 0 standard, 1 office.
     */
    STANDARD_MODE(0),
    OFFICE_MODE(1),
}
