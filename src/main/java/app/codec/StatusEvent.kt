/*
 * Builds HTTP_STATUS events holding an HTTP status code plus a status entry that is either 0 or an
 * InternalErrorCode name.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class StatusEvent : Event {
    companion object {
        private val KEY_HTTP_STATUS = StringDecryptor.decrypt("", (OffsetSource.offset() xor 0x10713c68).toChar(), (OffsetSource.offset() xor 0x10713c4e).toChar(), (SeedSource.seed() xor 0x286f93b4).toChar())

        private val KEY_STATUS = StringDecryptor.decryptAlt("", (OffsetSource.offset() xor 0x10713c0e).toChar(), (SaltSource.salt() xor 0x1006ed2e).toChar())
    }

    /**
     * Without an error code the status entry is the Int 0, unlike the String stored by the other
     * constructor.
     */
    constructor(httpStatus: Int) : super(
        Event.Type.HTTP_STATUS,
        KEY_HTTP_STATUS to httpStatus,
        KEY_STATUS to 0
    )

    /**
     * Stores the enum constant's name, not its ordinal.
     */
    constructor(httpStatus: Int, status: InternalErrorCode) : super(
        Event.Type.HTTP_STATUS,
        KEY_HTTP_STATUS to httpStatus,
        KEY_STATUS to status.name
    )
}
