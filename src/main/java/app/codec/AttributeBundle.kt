/*
 * Builds an ATTRIBUTE-type Event with three key/value pairs, formed while the superclass
 * constructor arguments are evaluated. One key maps to runtime-produced text followed by label,
 * one to code and one to timeout. Keys and fixed text come from StringDecryptor calls fed with
 * characters computed by xoring seed values with constants, as in toString and the companion.
 */
package app.codec

class AttributeBundle(
    private val label: String,
    private val code: String,
    private val timeout: Long
) : Event(Event.Type.ATTRIBUTE, *arrayOf(
    StringDecryptor.decrypt("", (XorKeyC.getSeed() xor 0x948253c9.toInt()).toChar(), (XorKeyC.getSeed() xor 0x948253f7.toInt()).toChar(), (KeyConstantsB.key() xor 0x286f93b3).toChar()) to StringDecryptor.decrypt("", (XorKeyC.getSeed() xor 0x948253e5.toInt()).toChar(), (CharConstantsE.getSeed() xor 0x1006ede5).toChar(), (KeyConstantsB.key() xor 0x286f93b0).toChar()) + label,
    StringDecryptor.decrypt("", (KeyConstantsB.key() xor 0x286f9374).toChar(), (XorKeyC.getSeed() xor 0x9482530e.toInt()).toChar(), (CharConstantsE.getSeed() xor 0x1006ed25).toChar()) to code,
    StringDecryptor.decryptAlt("", (KeyConstantsB.key() xor 0x286f9384).toChar(), (KeyConstantsB.key() xor 0x286f93b4).toChar()) to timeout
)) {
    override fun toString(): String {
        // Yields piece, label, piece, code, piece, timeout, each piece coming from its own
        // StringDecryptor call.
        return "${StringDecryptor.decrypt("", (XorKeyC.getSeed() xor 0x94825384.toInt()).toChar(), (XorKeyC.getSeed() xor 0x94825388.toInt()).toChar(), (XorKeyC.getSeed() xor 0x9482534f.toInt()).toChar())}$label${StringDecryptor.decrypt("", (XorKeyB.nextInt() xor 0x10713c0e).toChar(), (XorKeyB.nextInt() xor 0x10713c84).toChar(), (XorKeyB.nextInt() xor 0x10713c46).toChar())}$code${StringDecryptor.decryptAlt("", (KeyConstantsB.key() xor 0x286f9361).toChar(), (XorKeyC.getSeed() xor 0x9482534c.toInt()).toChar())}$timeout"
    }
    companion object {
        @JvmField
        val EVENT_NAME = StringDecryptor.decrypt("", (XorKeyB.nextInt() xor 0x10713cf9).toChar(), (KeyConstantsB.key() xor 0x286f93ef).toChar(), (XorKeyC.getSeed() xor 0x94825348.toInt()).toChar())
        @JvmField
        val ATTRIBUTE_NAME = StringDecryptor.decryptAlt("", (XorKeyB.nextInt() xor 0x10713c29).toChar(), (CharConstantsE.getSeed() xor 0x1006ed25).toChar())
        @JvmField
        val ATTRIBUTE_VALUE = StringDecryptor.decryptAlt("", (XorKeyC.getSeed() xor 0x94825390.toInt()).toChar(), (XorKeyC.getSeed() xor 0x9482534f.toInt()).toChar())
    }
}
