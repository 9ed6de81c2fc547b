/*
 * Records an HTTP_STATUS adjustment with three entries: the HTTP status, an internal status and a
 * poll count. The companion computes the key strings once, at class initialization, and for each
 * key the second assignment is the one kept. Both constructors pass their entries to Adjustment in
 * the same order.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class HttpStatusAdjustment : Adjustment {
    companion object {
        private var httpStatusKey: String
        private var statusKey: String
        private var pollCountKey: String

        init {
            httpStatusKey = StringDecryptor.decryptAlt("", (XorKeyB.key() xor 0x1006ed69).toChar(), (CharConstantsE.key() xor 0x10713c43).toChar())
            statusKey = StringDecryptor.decrypt("", (CharConstantsE.key() xor 0x10713c82).toChar(), (KeyConstantsB.key() xor 0x286f93c7).toChar(), (XorKeyC.key() xor 0x94825348.toInt()).toChar())
            pollCountKey = StringDecryptor.decryptAlt("", (XorKeyC.key() xor 0x9482537e.toInt()).toChar(), (CharConstantsE.key() xor 0x10713c46).toChar())
            httpStatusKey = StringDecryptor.decryptAlt("", (XorKeyB.key() xor 0x1006eddb).toChar(), (XorKeyB.key() xor 0x1006ed21).toChar())
            statusKey = StringDecryptor.decrypt("", (XorKeyC.key() xor 0x94825353.toInt()).toChar(), (CharConstantsE.key() xor 0x10713cec).toChar(), (XorKeyC.key() xor 0x94825348.toInt()).toChar())
            pollCountKey = StringDecryptor.decrypt("", (XorKeyB.key() xor 0x1006ed35).toChar(), (XorKeyB.key() xor 0x1006ed10).toChar(), (XorKeyB.key() xor 0x1006ed20).toChar())
        }
    }

    /**
     * With no InternalErrorCode, the status entry is the Int 0. The other constructor stores a
     * String name, so readers of this entry can see either type.
     */
    constructor(httpStatus: Int, pollCount: Int) : super(Event.Type.HTTP_STATUS, httpStatusKey.to(httpStatus), statusKey.to(0), pollCountKey.to(pollCount))
    /**
     * Stores the enum constant's name rather than the enum itself.
     */
    constructor(httpStatus: Int, status: InternalErrorCode, pollCount: Int) : super(Event.Type.HTTP_STATUS, httpStatusKey.to(httpStatus), statusKey.to(status.name), pollCountKey.to(pollCount))
}
