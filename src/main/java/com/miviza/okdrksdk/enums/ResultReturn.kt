package com.miviza.okdrksdk.enums

/**
 * Outcome of one DRK step, as handed to OKDrkCallBack.
 */
enum class ResultReturn {
    SUCCESS,
    FAILURE,
    /**
     * No matching key, room or lock was found, rather than a failed call.
     */
    NOT_FOUND
}
