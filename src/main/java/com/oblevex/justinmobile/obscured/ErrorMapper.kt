package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The error for a lock result that is neither accepted nor rejected: the generic 400.
 */
object ErrorMapper {
    /**
     * Every result code, null included, gives 400; the code is not read.
     */
    fun fromResultCode(resultCode: Byte?) = JustinException(400)

    fun map(resultCode: Byte) = fromResultCode(resultCode)
}
