package com.oblevex.justinmobile.sdk.common

/**
 * The lock's result code: 1 accepted, 2 rejected; any other value is no result.
 */
object ProcessResult {
    enum class Code {
        ACCEPTED,
        REJECTED,
        UNKNOWN_RESULT,
    }

    /**
     * Returns null, not UNKNOWN_RESULT: 0 or 3 give null.
     */
    fun fromValue(value: Byte): Code? = when (value.toInt()) {
        1 -> Code.ACCEPTED
        2 -> Code.REJECTED
        else -> null
    }
}
