package app.codec

import java.lang.reflect.InvocationTargetException

/**
 * ScanListener that, while any peripherals are tracked, looks up a static method
 * by reflection, calls it and hands the resulting Long to [removeExpired].
 */
class PeripheralCleaner<T>(
    val peripherals: Map<String, T>,
    val removeExpired: (n: Long) -> Unit
) : ScanListener<Void?> {
    override fun run(v: Void?) {
        if (!peripherals.isEmpty()) {
            removeExpired(
                (try {
                    Class
                    .forName(StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713ca4).toChar(), (XorShift128Source.seed xor 0x1006ed2f).toChar()))
                    .getMethod(StringDecryptor.decrypt("", (SplitMix64Source.next() xor 0x286f9363).toChar(), (Xoroshiro128Source.seed xor 0x94825349.toInt()).toChar(), (Xoroshiro128Source.seed xor 0x94825349.toInt()).toChar()))
                    .invoke(null)
                } catch (e: InvocationTargetException) {
                    // Rethrow what the reflected method itself threw
                    throw e.cause!!
                }) as Long)
        }
    }
}
