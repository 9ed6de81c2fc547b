/*
 * Exposes a BleSessionHolder's scan-holder property as a bound, mutable property reference. Its
 * get and set forward to BleSessionHolder's static readScanHolder and writeScanHolder, and its
 * name and signature are decoded again on each call.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

class ModePropertyB(receiver: BleSessionHolder) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer = BleSessionHolder::class

    override val name: String
        get() = StringDecoder.decode(
            "",
            (CharMask.charMask() xor 0x10713cca).toChar(),
            (StringMask.stringMask() xor 0x948253ff.toInt()).toChar(),
            (CharMask.charMask() xor 0x10713c45).toChar()
        )

    override fun getSignature(): String = StringDecoder.decode(
        "",
        (CharMask.charMask() xor 0x10713c8d).toChar(),
        (TextMask.textMask() xor 0x1006ed24).toChar()
    )

    override fun get(): Any? {
        return BleSessionHolder.readScanHolder(receiver as BleSessionHolder)
    }

    override fun set(value: Any?) {
        // A null value, or one that is not a BleScanHolder, fails the cast and throws before any
        // write happens.
        BleSessionHolder.writeScanHolder(receiver as BleSessionHolder, value as BleScanHolder)
    }
}
