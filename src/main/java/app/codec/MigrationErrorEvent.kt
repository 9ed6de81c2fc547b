/*
 * Wraps a migration exception as a MIGRATION_ERROR event holding its stack trace text and the
 * session limits' description.
 */
package app.codec

import app.codec.Event.Type as EventType

class MigrationErrorEvent(
    limits: SessionLimits,
    error: Exception
) : Event(
    EventType.MIGRATION_ERROR,
    KEY_ERROR to StackTraceUtils.stackTraceToString(error),
    KEY_LIMITS to limits.describe()
) {
    companion object {
        /**
         * Both key names are computed once, at companion initialization, from StringDecryptor and
         * XOR-derived characters.
         */
        private val KEY_ERROR = StringDecryptor.decryptAlt("", (MaskSource.mask() xor 0x94825372.toInt()).toChar(), (OffsetSource.offset() xor 0x10713c44).toChar())

        private val KEY_LIMITS = StringDecryptor.decryptAlt("", (SaltSource.salt() xor 0x1006edd2).toChar(), (SeedSource.seed() xor 0x286f93b7).toChar())
    }
}
