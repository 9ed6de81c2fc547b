/*
 * Exposes BleSessionHolder.currentMode as a mutable property reference bound to one holder
 * instance, so that reads and writes through the reference reach that session's mode.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/** Bound mutable reference to [BleSessionHolder.currentMode]. */
class ReceiverProperty2(
    session: BleSessionHolder
) : MutablePropertyReference0(session) {
    /**
     * An unexpected receiver type makes this cast throw ClassCastException.
     */
    override fun get(): Any? {
        val sess = receiver as BleSessionHolder
        return sess.currentMode
    }

    /**
     * Rebuilt on every access by StringDecryptor from three chars, each a seed value xored with a
     * fixed constant.
     */
    override val name: String
        get() = StringDecryptor.decrypt(
            "", (SeededLongSource.nextInt() xor 0x10713c2e).toChar(),
            (XorKeyC.getSeed() xor 0x94825367.toInt()).toChar(),
            (KeyConstantsB.getSeed() xor 0x286f93b7).toChar()
        )

    override fun getOwner(): KDeclarationContainer = BleSessionHolder::class

    override fun getSignature(): String = StringDecryptor.decrypt(
        "", (XorShift128Source.getSeed() xor 0x1006ed9d).toChar(),
        (KeyConstantsB.getSeed() xor 0x286f9397).toChar(),
        (XorKeyC.getSeed() xor 0x94825348.toInt()).toChar()
    )

    /**
     * The cast throws on null or on anything other than a BleModeState.
     */
    override fun set(newMode: Any?) {
        val sess = receiver as BleSessionHolder
        sess.currentMode = newMode as BleModeState
    }
}
