package com.oblevex.justinmobile.obscured

/**
 * How the v0200 stack reports back to its coordinator.
 */
interface CoordinatorCallbacks {
    /**
     * Takes no arguments, so an error code is passed only through setErrorCode.
     */
    fun sendResult()

    fun setErrorCode(errorCode: Int)
}
