/*
 * Gives a second bound, mutable property reference over the same BleSessionHolder scan-holder
 * accessors that ModePropertyB uses, so reads and writes on the receiver go through readScanHolder
 * and writeScanHolder. Only the inputs to the decoded name and signature differ.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

class ModePropertyC(receiver: BleSessionHolder) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer = BleSessionHolder::class

    /**
     * Decoded on each access, not cached.
     */
    override val name: String
        get() = StringDecoder.decode(
            "",
            (NameMask.nameMask() xor 0x286f9354).toChar(),
            (NameMask.nameMask() xor 0x286f93b2).toChar()
        )

    override fun getSignature(): String = StringDecoder.decode(
        "",
        (CharMask.charMask() xor 0x10713c83).toChar(),
        (StringMask.stringMask() xor 0x94825311.toInt()).toChar(),
        (StringMask.stringMask() xor 0x94825349.toInt()).toChar()
    )

    override fun get(): Any? {
        return BleSessionHolder.readScanHolder(receiver as BleSessionHolder)
    }

    override fun set(value: Any?) {
        BleSessionHolder.writeScanHolder(receiver as BleSessionHolder, value as BleScanHolder)
    }
}
