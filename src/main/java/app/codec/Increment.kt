/*
 * Adjustment of type INCREMENT whose delta maps the companion's shared key to 1; all instances
 * share the one key held in the companion.
 */
package app.codec

/**
 * Adjustment that increments its counter key by one.
 */
class Increment : Adjustment(Event.Type.INCREMENT) {
    companion object {
        var key: String = StringDecryptor.decrypt("", (Xoroshiro128Source.seed xor 0x948253c1.toInt()).toChar(), (SplitMix64Source.next() xor 0x286f932a).toChar(), (Xoroshiro128Source.seed xor 0x9482534d.toInt()).toChar())
            private set
        init {
            // This runs after the initializer above, so its value overwrites the first one, and
            // private set keeps later writes inside the companion.
            key = StringDecryptor.decrypt("", (SplitMix64Source.next() xor 0x286f93ae).toChar(), (SplitMix64Source.next() xor 0x286f93ff).toChar(), (XorShift128Source.seed xor 0x1006ed27).toChar())
        }
    }
    /**
     * Each read builds a new one-entry map.
     */
    override val delta: Map<String, Number>
        get() = mapOf(key to 1)
}
