package com.oblevex.justinmobile.sdk.common

/**
 * The parameters of one unlocking: the mode and the locks' technology version the scan looks for.
 */
class UnlockParams private constructor(val officeMode: UnlockingMode, val scanConfig: TechnologyVersion) {
    class Builder {
        /**
         * Unset fields default to standard mode and V1.
         */
        private var mode = UnlockingMode.STANDARD_MODE
        private var version = TechnologyVersion.V1

        fun setMode(mode: UnlockingMode) = apply { this.mode = mode }

        fun setVersion(version: TechnologyVersion) = apply { this.version = version }

        fun build() = UnlockParams(mode, version)
    }
}
