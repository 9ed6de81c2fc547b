package com.oblevex.justinmobile.sdk.common

/**
 * The locks' Bluetooth generation; it sets the scanner's path-loss threshold.
 */
enum class TechnologyVersion {
    /**
     * The builder's default is V1.
     */
    V1,
    V2,
}
