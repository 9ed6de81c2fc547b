/*
 * Wraps the list of performed migration names into a MIGRATION adjustment under a single decoded
 * key. NAME is a separate decoded string, exposed as a static field for Java callers.
 */
package app.codec

class MigrationSucceededEvent(performedMigrations: List<String>) : Adjustment(Event.Type.MIGRATION, StringDecryptor.decrypt("", (XorKeyB.key() xor 0x1006ed46).toChar(), (CharConstantsE.key() xor 0x10713c33).toChar(), (KeyConstantsB.key() xor 0x286f93b4).toChar()).to(performedMigrations)) {
    companion object {
        @JvmField
        val NAME: String = StringDecryptor.decryptAlt("", (KeyConstantsB.key() xor 0x286f9314).toChar(), (XorKeyC.key() xor 0x9482534d.toInt()).toChar())
    }
}
