/*
 * Lets callers read and replace the mode of one BleSessionHolder through Kotlin's mutable
 * property-reference API. The name and signature strings passed to the base class are built at
 * construction by StringDecryptor.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to BleSessionHolder.mode
class ModeStateRef(receiver: BleSessionHolder) : MutablePropertyReference0Impl(
    receiver,
    BleSessionHolder::class.java,
    StringDecryptor.decryptAlt("", (KeyConstantsB.constantA() xor 0x286F93EA).toChar(), (SeededLongSource.nextInt() xor 0x10713c41).toChar()),
    StringDecryptor.decryptAlt("", (KeyConstantsB.constantA() xor 0x286F930A).toChar(), (KeyConstantsB.constantA() xor 0x286F93B0).toChar()),
    0
) {

    /**
     * The base class keeps the receiver typed as Any, so each read casts it back and returns the
     * holder's current mode.
     */
    override fun get(): Any = (receiver as BleSessionHolder).mode

    /**
     * A value that is not a BleModeState, including null, throws on the cast before mode is
     * assigned.
     */
    override fun set(value: Any?) {
        (receiver as BleSessionHolder).mode = value as BleModeState
    }
}
