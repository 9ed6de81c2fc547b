/*
 * Builds an Event of fixed type HTTP_STATUS carrying the HTTP status and an error code, using its
 * own runtime-decoded attribute keys.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class HttpStatusException : Event {
    constructor(httpStatus: Int) : super(Event.Type.HTTP_STATUS, statusKey to httpStatus, codeKey to 0)
    /**
     * The code attribute holds the InternalErrorCode's enum name here, versus 0 in the
     * one-argument form.
     */
    constructor(httpStatus: Int, status: InternalErrorCode) : super(Event.Type.HTTP_STATUS, statusKey to httpStatus, codeKey to status.name)

    private companion object {
        private val statusKey = StringDecoder.decode("",
            (KeyMask1006ed.value() xor 0x1006edb7).toChar(),
            (KeyMask286f93.value() xor 0x286f93b3).toChar())
        private val codeKey = StringDecoder.decode("",
            (KeyMask10713c.value() xor 0x10713c0b).toChar(),
            (KeyMask286f93.value() xor 0x286f93b4).toChar())
    }
}
