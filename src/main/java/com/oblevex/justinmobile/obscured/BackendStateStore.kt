/*
 * Keeps one on/off flag per BackendType in an EnumMap held in the companion object. The first
 * setState or getState call creates the single instance and the map, using double-checked locking
 * on the class object.
 */
package com.oblevex.justinmobile.obscured

import java.util.EnumMap

class BackendStateStore private constructor() {
    companion object {
        @Volatile
        private var instance: BackendStateStore? = null
        private lateinit var mStateMap: MutableMap<BackendType, Boolean>

        private fun ensureInitialized() {
            if (instance == null) {
                synchronized(BackendStateStore::class.java) {
                    if (instance == null) {
                        instance = BackendStateStore()
                        mStateMap = EnumMap(BackendType::class.java)
                    }
                }
            }
        }

        fun setState(backend: BackendType, state: Boolean) {
            ensureInitialized()
            mStateMap[backend] = state
        }
        fun getState(backend: BackendType?): Boolean {
            ensureInitialized()
            // A backend that was never set, or a null argument, reads as false instead of failing
            // on the non-null assertion.
            return if (mStateMap.containsKey(backend)) mStateMap[backend]!! else false
        }
    }
}
