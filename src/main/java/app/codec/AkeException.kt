/*
 * Builds an Event describing a failed AKE exchange, typed by how many attempts were made and
 * carrying the HTTP status plus an error code. Both constructors pick the type through
 * ErrorFactory.create, with keys assembled at runtime by StringDecoder.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class AkeException : Event {
    /**
     * Without an InternalErrorCode the code attribute is the number 0; the other constructor
     * stores the code's enum name instead.
     */
    constructor(httpStatus: Int, akeCount: Int) : super(ErrorFactory.create(akeCount), statusKey to httpStatus, codeKey to 0)
    constructor(httpStatus: Int, akeCount: Int, status: InternalErrorCode) : super(ErrorFactory.create(akeCount), statusKey to httpStatus, codeKey to status.name)

    private companion object ErrorFactory {
        private val statusKey = StringDecoder.decode("",
            (KeyMask948253.value() xor 0x94825308.toInt()).toChar(),
            (KeyMask1006ed.value() xor 0x1006ed25).toChar())
        private val codeKey = StringDecoder.decode("",
            (KeyMask286f93.value() xor 0x286f932d).toChar(),
            (KeyMask286f93.value() xor 0x286f93be).toChar())
        // Highest attempt count that gets its own type.
        private val akeLimit = 2

        // Counts up to the limit get their own numbered key, higher counts share the maximum key
        private fun create(akeCount: Int): Event.Type = when {
            // A count of 2 appends 2 to the decoded prefix, and 0 or negative counts also take
            // this branch; a count of 3 falls through to AKE_MAX.
            akeCount <= akeLimit -> Event.Type.of(StringDecoder.decode("",
                (KeyMask10713c.value() xor 0x10713c63).toChar(),
                (KeyMask286f93.value() xor 0x286f93b4).toChar()) + akeCount)
            else -> Event.Type.AKE_MAX
        }
    }
}
