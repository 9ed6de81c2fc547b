/*
 * Builds a standard Event that carries two integers as key/value pairs under keys computed at
 * runtime. It also keeps the same two values in fields so the getters can read them directly.
 */
package app.codec;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class IntPairBundle extends Event {
    private final int first;
    private final int second;

    public IntPairBundle(int first, int second) {
        // The values are boxed to Integer because the pairs hold objects; first comes before
        // second in the pair array passed to Event.
        super(Event.Type.STANDARD,
                new Pair[]{
                        TuplesKt.to(StringDecryptor.decryptAlt("", (char)(SplitMix64Source.nextInt() ^ 0x286f932c), (char)(Xoroshiro128Source.getSeed() ^ 0x94825345)), Integer.valueOf(first)),
                        TuplesKt.to(StringDecryptor.decryptAlt("", (char)(Xoroshiro128Source.getSeed() ^ 0x94825356), (char)(SeededLongSource.nextInt() ^ 0x10713c45)), Integer.valueOf(second))
                });
        this.first = first;
        this.second = second;
    }

    public final int getFirst() {
        return first;
    }

    public final int getSecond() {
        return second;
    }
}
