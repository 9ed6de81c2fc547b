/*
 * Returns key values by forwarding to one of four sources: XorShift128Source through getSeed(),
 * and SeededLongSource, SplitMix64Source and Xoroshiro128Source through nextInt(). No helper holds
 * state of its own, so the value a caller gets, and whether two calls agree, depends entirely on
 * the source the helper forwards to. Helpers are not uniform within one object, because several
 * objects split their methods across different sources. The infix function at the end lets an Int
 * be XORed with a Long by keeping only the Long's low 32 bits: for 5 xor 0x1_0000_0003L, only 3
 * counts, which gives 6.
 */
package app.codec

// Stand-ins for the key helpers that the hidden-string calls XOR with constants. They decode nothing:
// each returns an int, the seed of the generator that its callers' constants name (0x1006ed
// XorShift128Source, 0x948253 Xoroshiro128Source, 0x286f93 SplitMix64Source, 0x10713c
// SeededLongSource). The decoders ignore the keys and return their input unchanged.

object AlphaKey { @JvmStatic fun value() = SeededLongSource.nextInt() }
object BetaKey { @JvmStatic fun value() = XorShift128Source.getSeed() }
/**
 * checkWithFpp tests nothing and returns SplitMix64Source.nextInt() unchanged, like the other
 * one-method helpers.
 */
object BloomFilterSource { @JvmStatic fun checkWithFpp() = SplitMix64Source.nextInt() }
object CharConstantsA { @JvmStatic fun key() = Xoroshiro128Source.nextInt() }
object CharConstantsB { @JvmStatic fun key() = XorShift128Source.getSeed() }
object CharConstantsC { @JvmStatic fun key() = SplitMix64Source.nextInt() }
object CharConstantsD { @JvmStatic fun key() = SeededLongSource.nextInt() }
/**
 * CharConstantsE does not share one source across its methods: charE, charMask and getSeed read
 * XorShift128Source's seed, while key reads SeededLongSource, so a caller moved from one method to
 * another gets a different generator's value.
 */
object CharConstantsE {
    @JvmStatic fun charE() = XorShift128Source.getSeed()
    @JvmStatic fun charMask() = XorShift128Source.getSeed()
    @JvmStatic fun getSeed() = XorShift128Source.getSeed()
    @JvmStatic fun key() = SeededLongSource.nextInt()
}
object CharKey { @JvmStatic fun get() = XorShift128Source.getSeed() }
object CharKeySource { @JvmStatic fun nextKey() = XorShift128Source.getSeed() }
object CharKeys { @JvmStatic fun seed() = SplitMix64Source.nextInt() }
/**
 * Both methods return SeededLongSource.nextInt(), so charMask and get are interchangeable here.
 */
object CharMask {
    @JvmStatic fun charMask() = SeededLongSource.nextInt()
    @JvmStatic fun get() = SeededLongSource.nextInt()
}
/**
 * Each hex prefix in these four names matches a KeyMask object below with the full constant (1006
 * with 1006ed, 1071 with 10713c, 286f with 286f93, 9482 with 948253), and each pair forwards to
 * the same source, so change both together.
 */
object CharMask1006 { @JvmStatic fun value() = XorShift128Source.getSeed() }
object CharMask1071 { @JvmStatic fun value() = SeededLongSource.nextInt() }
object CharMask286f { @JvmStatic fun value() = SplitMix64Source.nextInt() }
object CharMask9482 { @JvmStatic fun value() = Xoroshiro128Source.nextInt() }
object CharMaskHolder { @JvmStatic fun getMask() = XorShift128Source.getSeed() }
object CharMaskProvider { @JvmStatic fun getMask() = SplitMix64Source.nextInt() }
object CharMaskSource { @JvmStatic fun getMask() = SeededLongSource.nextInt() }
object CharMaskStore { @JvmStatic fun getMask() = Xoroshiro128Source.nextInt() }
object CharOffset { @JvmStatic fun get() = SplitMix64Source.nextInt() }
/**
 * Both CharSeed methods forward to Xoroshiro128Source.nextInt(), so get and getKey yield the same
 * kind of value.
 */
object CharSeed {
    @JvmStatic fun get() = Xoroshiro128Source.nextInt()
    @JvmStatic fun getKey() = Xoroshiro128Source.nextInt()
}
/**
 * CollatzSource computes no sequence of its own; its nextInt is SeededLongSource.nextInt().
 */
object CollatzSource { @JvmStatic fun nextInt() = SeededLongSource.nextInt() }
object DecoderMask { @JvmStatic fun value() = SplitMix64Source.nextInt() }
object DecoderSeed { @JvmStatic fun value() = Xoroshiro128Source.nextInt() }
object DeltaKey { @JvmStatic fun value() = Xoroshiro128Source.nextInt() }
object GammaKey { @JvmStatic fun value() = SplitMix64Source.nextInt() }
/**
 * KeyConstantsB sends six methods to SplitMix64Source and only nextInt to SeededLongSource, so its
 * nextInt cannot replace its key or getSeed.
 */
object KeyConstantsB {
    @JvmStatic fun constantA() = SplitMix64Source.nextInt()
    @JvmStatic fun getSeed() = SplitMix64Source.nextInt()
    @JvmStatic fun key() = SplitMix64Source.nextInt()
    @JvmStatic fun keyA() = SplitMix64Source.nextInt()
    @JvmStatic fun keyConstant() = SplitMix64Source.nextInt()
    @JvmStatic fun keyMask() = SplitMix64Source.nextInt()
    @JvmStatic fun nextInt() = SeededLongSource.nextInt()
}
object KeyFragments { @JvmStatic fun fragment() = SplitMix64Source.nextInt() }
/**
 * Each of these four objects returns the source its name's constant is paired with, so renaming
 * one means changing its delegate too.
 */
object KeyMask1006ed { @JvmStatic fun value() = XorShift128Source.getSeed() }
object KeyMask10713c { @JvmStatic fun value() = SeededLongSource.nextInt() }
object KeyMask286f93 { @JvmStatic fun value() = SplitMix64Source.nextInt() }
object KeyMask948253 { @JvmStatic fun value() = Xoroshiro128Source.nextInt() }
object KeyMaskSeed { @JvmStatic fun mask() = XorShift128Source.getSeed() }
object KeyMaskSource { @JvmStatic fun mask() = SplitMix64Source.nextInt() }
object KeyMaskState { @JvmStatic fun mask() = SeededLongSource.nextInt() }
object KeyMaskTable { @JvmStatic fun mask() = Xoroshiro128Source.nextInt() }
object KeyMasks { @JvmStatic fun mask() = Xoroshiro128Source.nextInt() }
object KeyOffsets { @JvmStatic fun offset() = XorShift128Source.getSeed() }
object KeySeed { @JvmStatic fun getKey() = XorShift128Source.getSeed() }
object KeyShifts { @JvmStatic fun shift() = SeededLongSource.nextInt() }
object KeySourceAlpha { @JvmStatic fun alphaKey() = SplitMix64Source.nextInt() }
object KeySourceBeta { @JvmStatic fun betaKey() = Xoroshiro128Source.nextInt() }
object KeySourceDelta { @JvmStatic fun deltaKey() = XorShift128Source.getSeed() }
object KeySourceGamma { @JvmStatic fun gammaKey() = SeededLongSource.nextInt() }
/**
 * Despite its name, nextLong returns SplitMix64Source.nextInt(), not a long value of its own.
 */
object KeyStream { @JvmStatic fun nextLong() = SplitMix64Source.nextInt() }
object MaskKeys { @JvmStatic fun seed() = Xoroshiro128Source.nextInt() }
/**
 * MaskProvider splits its two methods over two sources: current reads SplitMix64Source and mask
 * reads Xoroshiro128Source.
 */
object MaskProvider {
    @JvmStatic fun current() = SplitMix64Source.nextInt()
    @JvmStatic fun mask() = Xoroshiro128Source.nextInt()
}
object MaskSeed { @JvmStatic fun getKey() = SplitMix64Source.nextInt() }
/**
 * In MaskSource only current goes to SeededLongSource, and the four other methods all return
 * Xoroshiro128Source.nextInt().
 */
object MaskSource {
    @JvmStatic fun current() = SeededLongSource.nextInt()
    @JvmStatic fun mask() = Xoroshiro128Source.nextInt()
    @JvmStatic fun maskValue() = Xoroshiro128Source.nextInt()
    @JvmStatic fun nextInt() = Xoroshiro128Source.nextInt()
    @JvmStatic fun nextMask() = Xoroshiro128Source.nextInt()
}
object MaskStore { @JvmStatic fun current() = XorShift128Source.getSeed() }
object MaskTable { @JvmStatic fun current() = Xoroshiro128Source.nextInt() }
object MathWrapper { @JvmStatic fun getSeed() = SeededLongSource.nextInt() }
object NameMask { @JvmStatic fun nameMask() = SplitMix64Source.nextInt() }
object NumberSource { @JvmStatic fun nextInt() = SeededLongSource.nextInt() }
object OffsetSource { @JvmStatic fun offset() = SeededLongSource.nextInt() }
object PadProvider { @JvmStatic fun pad() = XorShift128Source.getSeed() }
/**
 * PerlinNoiseSource generates nothing: its nextInt returns XorShift128Source's getSeed(), not that
 * source's nextInt.
 */
object PerlinNoiseSource { @JvmStatic fun nextInt() = XorShift128Source.getSeed() }
object PrimaryKeySeed { @JvmStatic fun seed() = SeededLongSource.nextInt() }
object PrimarySeed { @JvmStatic fun value() = SplitMix64Source.nextInt() }
object RandomCompatSource { @JvmStatic fun getSeed() = Xoroshiro128Source.nextInt() }
object SaltProvider { @JvmStatic fun salt() = SeededLongSource.nextInt() }
object SaltSource { @JvmStatic fun salt() = XorShift128Source.getSeed() }
object SecondaryKeySeed { @JvmStatic fun seed() = SplitMix64Source.nextInt() }
object SecondarySeed { @JvmStatic fun value() = SeededLongSource.nextInt() }
object SeedProvider { @JvmStatic fun seed() = SplitMix64Source.nextInt() }
object SeedSource { @JvmStatic fun seed() = SplitMix64Source.nextInt() }
object SeedTable { @JvmStatic fun getSeed() = XorShift128Source.getSeed() }
object ShiftKeys { @JvmStatic fun seed() = XorShift128Source.getSeed() }
object ShiftSource { @JvmStatic fun shift() = SplitMix64Source.nextInt() }
object StringKeyPrimary { @JvmStatic fun value() = SplitMix64Source.nextInt() }
object StringKeyProvider { @JvmStatic fun baseKey() = SplitMix64Source.nextInt() }
object StringKeySecondary { @JvmStatic fun value() = SeededLongSource.nextInt() }
object StringKeyTertiary { @JvmStatic fun value() = XorShift128Source.getSeed() }
object StringKeys { @JvmStatic fun seed() = SeededLongSource.nextInt() }
object StringMask { @JvmStatic fun stringMask() = Xoroshiro128Source.nextInt() }
object TextMask { @JvmStatic fun textMask() = XorShift128Source.getSeed() }
/**
 * XorKeyB spans three sources: getSeed reads SplitMix64Source, key reads XorShift128Source, and
 * nextInt, xorB and xorKey read SeededLongSource.
 */
object XorKeyB {
    @JvmStatic fun getSeed() = SplitMix64Source.nextInt()
    @JvmStatic fun key() = XorShift128Source.getSeed()
    @JvmStatic fun nextInt() = SeededLongSource.nextInt()
    @JvmStatic fun xorB() = SeededLongSource.nextInt()
    @JvmStatic fun xorKey() = SeededLongSource.nextInt()
}
/**
 * Every XorKeyC method, including the one named nextLong, returns Xoroshiro128Source.nextInt().
 */
object XorKeyC {
    @JvmStatic fun getSeed() = Xoroshiro128Source.nextInt()
    @JvmStatic fun key() = Xoroshiro128Source.nextInt()
    @JvmStatic fun nextInt() = Xoroshiro128Source.nextInt()
    @JvmStatic fun nextLong() = Xoroshiro128Source.nextInt()
    @JvmStatic fun xorC() = Xoroshiro128Source.nextInt()
    @JvmStatic fun xorMask() = Xoroshiro128Source.nextInt()
}
object XorKeySource { @JvmStatic fun nextKey() = XorShift128Source.getSeed() }
object XorSeed { @JvmStatic fun getKey() = SeededLongSource.nextInt() }
/**
 * These four objects cover the four sources once each, in the order SeededLongSource,
 * Xoroshiro128Source, SplitMix64Source, XorShift128Source.
 */
object u3c2u3c2u3c2u3cdu3c2u3c2u3c2 { @JvmStatic fun љљ0459љ0459љ0459() = SeededLongSource.nextInt() }
object u3c2u3c2u3cdu3c2u3c2u3c2u3c2 { @JvmStatic fun љљ04590459љљ0459() = Xoroshiro128Source.nextInt() }
object u3c2u3cdu3c2u3c2u3c2u3c2u3c2 { @JvmStatic fun љљљ0459љљ0459() = SplitMix64Source.nextInt() }
object u3c2u3cdu3cdu3c2u3c2u3c2u3c2 { @JvmStatic fun љ0459љ04590459љ0459() = XorShift128Source.getSeed() }

/** Some callers XOR an Int seed with a Long (0x…L, nextLong()); like their toInt()/toChar(), the low bits count. */
infix fun Int.xor(other: Long): Int = this xor other.toInt()
