/*
 * Binds one BleSessionHolder's scan field to a mutable property reference in the same way as
 * ScanHolderRef. It differs only in the StringDecryptor arguments used to build the name and
 * signature strings.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to BleSessionHolder.scan
class ScanHolderRefThree(receiver: BleSessionHolder) : MutablePropertyReference0Impl(
    receiver,
    BleSessionHolder::class.java,
    StringDecryptor.decryptAlt("", (XorShift128Source.getSeed() xor 0x1006ed53).toChar(), (SeededLongSource.nextInt() xor 0x10713c47).toChar()),
    StringDecryptor.decrypt("", (KeyConstantsB.constantA() xor 0x286f9378).toChar(), (SeededLongSource.nextInt() xor 0x10713c95).toChar(), (SeededLongSource.nextInt() xor 0x10713c41).toChar()),
    0
) {

    /**
     * Returns whatever scan holds at call time, since nothing is cached.
     */
    override fun get(): Any = (receiver as BleSessionHolder).scan

    /**
     * The field changes only after the cast to BleScanHolder succeeds, and a wrong type or null
     * throws instead.
     */
    override fun set(value: Any?) {
        (receiver as BleSessionHolder).scan = value as BleScanHolder
    }
}
