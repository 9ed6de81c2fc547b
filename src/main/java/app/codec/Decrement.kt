/*
 * Adjustment of type DECREMENT whose delta maps the companion's shared key to -1, so every
 * instance affects the same counter key.
 */
package app.codec

/**
 * Adjustment that decrements its counter key by one.
 */
class Decrement : Adjustment(Event.Type.DECREMENT) {
    companion object {
        var key: String = StringDecryptor.decryptAlt("", (SplitMix64Source.next() xor 0x286f93fb).toChar(), (Xoroshiro128Source.seed xor 0x9482534c.toInt()).toChar())
            private set
        init {
            // Property initializers and init blocks run in declaration order, so this value
            // replaces the initializer's and is the key delta reads.
            key = StringDecryptor.decryptAlt("", (Xoroshiro128Source.seed xor 0x94825350.toInt()).toChar(), (XorShift128Source.seed xor 0x1006ed27).toChar())
        }
    }
    override val delta: Map<String, Number>
        get() = mapOf(key to -1)
}
