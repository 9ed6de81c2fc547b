package com.oblevex.justinmobile.obscured

/**
 * The backends whose running state [BackendStateStore] keeps.
 */
enum class BackendType {
    /**
     * The only backend kept at present.
     */
    BLE,
}
