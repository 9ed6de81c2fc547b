/*
 * Records a MIGRATION_FAILED event pairing the completed step names with the failed step; its key
 * names are recomputed on every construction.
 */
package app.codec

import app.codec.Event.Type as EventType

class MigrationFailedEvent(
    finishedSteps: List<String>,
    failedStep: String
) : Event(
    EventType.MIGRATION_FAILED,
    StringDecryptor.decrypt("", (MaskSource.mask() xor 0x948253fc.toInt()).toChar(), (SeedSource.seed() xor 0x286f9308).toChar(), (OffsetSource.offset() xor 0x10713c43).toChar()) to finishedSteps,
    StringDecryptor.decrypt("", (SaltSource.salt() xor 0x1006ed4c).toChar(), (SeedSource.seed() xor 0x286f93d9).toChar(), (MaskSource.mask() xor 0x9482534a.toInt()).toChar()) to failedStep
) {
    companion object {
        @JvmField
        val DEFAULT_TEXT = StringDecryptor.decryptAlt("", (SeedSource.seed() xor 0x286f9309).toChar(), (MaskSource.mask() xor 0x9482534d.toInt()).toChar())
    }
}
