package com.telmerex.mobile.sdk.lib;

/**
 * Which library an event comes from.
 */
public enum LibSource {
    /**
     * Events from the BLE library; LibSourceHce marks the HCE library's.
     */
    LibSourceBle,
    LibSourceHce
}
