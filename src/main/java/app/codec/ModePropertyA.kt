/*
 * Exposes a BleScanHolder's mode-callback property as a bound, mutable property reference. Its get
 * and set go through BleScanHolder's static read and write accessors, and its name and signature
 * are rebuilt by StringDecoder from mask values on every call.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

class ModePropertyA(receiver: BleScanHolder) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer = BleScanHolder::class

    override val name: String
        get() = StringDecoder.decode(
            "",
            (TextMask.textMask() xor 0x1006edb3).toChar(),
            (NameMask.nameMask() xor 0x286f93b2).toChar()
        )

    override fun getSignature(): String = StringDecoder.decode(
        "",
        (CharMask.charMask() xor 0x10713cc0).toChar(),
        (TextMask.textMask() xor 0x1006ed21).toChar()
    )

    override fun get(): Any? {
        // The receiver must be a BleScanHolder, or the cast throws.
        return BleScanHolder.readModeCallback(receiver as BleScanHolder)
    }

    override fun set(value: Any?) {
        BleScanHolder.writeModeCallback(receiver as BleScanHolder, value as ModeCallback)
    }
}
