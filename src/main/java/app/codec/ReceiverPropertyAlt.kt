/*
 * Binds a mutable property reference to BleSessionHolder.currentMode on one holder instance; get
 * and set cast the receiver and forward to that session's mode.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/** Bound mutable reference backed by the [BleSessionHolder.currentMode] accessors. */
class ReceiverPropertyAlt(
    session: BleSessionHolder
) : MutablePropertyReference0(session) {
    override fun get(): Any? {
        val sess = receiver as BleSessionHolder
        return sess.currentMode
    }

    /**
     * Unlike the signature, the name is built from two chars passed to decryptPair, each a seed
     * value xored with a constant, and is recomputed on every read.
     */
    override val name: String
        get() = StringDecryptor.decryptPair(
            "",
            (XorShift128Source.getSeed() xor 0x1006edd5).toChar(),
            (XorKeyC.getSeed() xor 0x9482534d.toInt()).toChar()
        )

    override fun getOwner(): KDeclarationContainer = BleSessionHolder::class

    override fun getSignature(): String = StringDecryptor.decrypt(
        "",
        (XorShift128Source.getSeed() xor 0x1006ed46).toChar(),
        (SeededLongSource.nextInt() xor 0x10713ce9).toChar(),
        (XorKeyC.getSeed() xor 0x9482534c.toInt()).toChar()
    )

    /**
     * Any value that is not a BleModeState, including null, makes the cast throw.
     */
    override fun set(newMode: Any?) {
        val sess = receiver as BleSessionHolder
        sess.currentMode = newMode as BleModeState
    }
}
