/*
 * Lets callers read and replace the scan field of one BleSessionHolder through the mutable
 * property-reference API. The name and signature strings given to the base class are produced at
 * construction by StringDecryptor calls.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to BleSessionHolder.scan
class ScanHolderRef(receiver: BleSessionHolder) : MutablePropertyReference0Impl(
    receiver,
    BleSessionHolder::class.java,
    StringDecryptor.decrypt("", (KeyConstantsB.constantA() xor 0x286f93e8).toChar(), (KeyConstantsB.constantA() xor 0x286f9308).toChar(), (XorShift128Source.getSeed() xor 0x1006ed24).toChar()),
    StringDecryptor.decryptAlt("", (KeyConstantsB.constantA() xor 0x286f937a).toChar(), (XorKeyC.nextLong() xor 0x9482534a.toInt()).toChar()),
    0
) {

    /**
     * Reads the field on every call, so later assignments to scan are visible here.
     */
    override fun get(): Any = (receiver as BleSessionHolder).scan

    /**
     * A value that is not a BleScanHolder, null included, makes the cast throw before the field is
     * written.
     */
    override fun set(value: Any?) {
        (receiver as BleSessionHolder).scan = value as BleScanHolder
    }
}
