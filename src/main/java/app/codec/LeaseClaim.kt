/*
 * Grants an exclusive lease to one holder at a time, with an optional cooldown after each release
 * before the next claim. A failed claim also checks whether the current holder has kept the lease
 * too long, and fails with an exception if so.
 */
package app.codec

class LeaseClaim(
    private val clock: Clock2 = SystemClock2(),
) {
    private var owner: Any? = null
    /**
     * Earliest time a new claim may succeed. Only releaseAfter sets it, and it starts at 0 so the
     * first claim can succeed.
     */
    private var expiresAt = 0L
    private var claimedAt = 0L

    @Synchronized
    fun tryAcquire(holder: Any): Boolean {
        val now = clock.now()
        // Both conditions must hold: the lease is released and the cooldown is over. For example,
        // after a release at 5000 with delay 3000, claims fail until now reaches 8000.
        if (owner == null && now >= expiresAt) {
            owner = holder
            claimedAt = now
            return true
        }
        checkExpiry(now)
        return false
    }

    private fun checkExpiry(now: Long) {
        // the lease is still held more than 20 s after it was claimed
        val overran = now >= expiresAt && now > claimedAt + 20000L
        check(!overran) {
            StringDecoder.decodeTwoKey(
                "",
                (SeededLongSource.nextInt() xor 0x10713c99).toChar(),
                (Xoroshiro128Source.getSeed() xor 0x94825348.toInt()).toChar(),
            ) + now +
                StringDecoder.decodeTwoKey(
                    "",
                    (Xoroshiro128Source.getSeed() xor 0x948253d2.toInt()).toChar(),
                    (Xoroshiro128Source.getSeed() xor 0x9482534b.toInt()).toChar(),
                ) + claimedAt +
                StringDecoder.decodeTwoKey(
                    "",
                    (XorShift128Source.getSeed() xor 0x1006edc5).toChar(),
                    (SeededLongSource.nextInt() xor 0x10713c47).toChar(),
                ) + expiresAt +
                StringDecoder.decodeThreeKey(
                    "",
                    (Xoroshiro128Source.getSeed() xor 0x94825328.toInt()).toChar(),
                    (Xoroshiro128Source.getSeed() xor 0x948253c9.toInt()).toChar(),
                    (SeededLongSource.nextInt() xor 0x10713c43).toChar(),
                ) + owner
        }
    }

    fun isOwner(holder: Any): Boolean = owner === holder

    /** The owner relinquishes the lease and it cannot be claimed again before [delay] elapses. */
    @Synchronized
    fun releaseAfter(
        holder: Any,
        delay: Long = 0L,
    ): Boolean {
        // Identity comparison, so only the exact holder object can release.
        if (owner !== holder) return false
        expiresAt = clock.now() + delay
        owner = null
        return true
    }

    /** The owner relinquishes the lease, eligible to be claimed again immediately. */
    fun release(holder: Any): Boolean = releaseAfter(holder)
}
