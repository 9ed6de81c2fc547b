/*
 * Provides a third mutable property reference over a BleSessionHolder's scan field, with get and
 * set matching ScanHolderRef. Its name and signature come from separate StringDecryptor calls,
 * each given three character arguments.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to BleSessionHolder.scan
class ScanHolderRefTwo(receiver: BleSessionHolder) : MutablePropertyReference0Impl(
    receiver,
    BleSessionHolder::class.java,
    StringDecryptor.decrypt("", (KeyConstantsB.constantA() xor 0x286f9312).toChar(), (SeededLongSource.nextInt() xor 0x10713c89).toChar(), (KeyConstantsB.constantA() xor 0x286f93b2).toChar()),
    StringDecryptor.decrypt("", (KeyConstantsB.constantA() xor 0x286f937b).toChar(), (KeyConstantsB.constantA() xor 0x286f9330).toChar(), (XorShift128Source.getSeed() xor 0x1006ed26).toChar()),
    0
) {

    /**
     * Each call casts the stored receiver and reads scan directly, so the result tracks the
     * holder's current value.
     */
    override fun get(): Any = (receiver as BleSessionHolder).scan

    /**
     * An argument that cannot be cast to BleScanHolder, null included, throws, and scan stays
     * unchanged.
     */
    override fun set(value: Any?) {
        (receiver as BleSessionHolder).scan = value as BleScanHolder
    }
}
