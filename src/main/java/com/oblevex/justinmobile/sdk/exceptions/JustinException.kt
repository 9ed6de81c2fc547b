package com.oblevex.justinmobile.sdk.exceptions

/**
 * The SDK's error: a code from 400 to 416 (unlocking) or 500 to 507 (Bluetooth and its permissions).
 */
class JustinException(val code: Int) : Exception("Justin error $code") {
    /**
     * Same as code; the message reads e.g. "Justin error 406".
     */
    val errorCode: Int
        get() = code
}
