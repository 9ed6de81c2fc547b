/*
 * Builds a standard Event that carries one integer as a key/value pair under a key computed at
 * runtime; the value is not kept in a field.
 */
package app.codec;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class SingleIntBundle extends Event {
    public SingleIntBundle(int value) {
        super(Event.Type.STANDARD,
                new Pair[]{
                        TuplesKt.to(StringDecryptor.decryptAlt("", (char)(SplitMix64Source.nextInt() ^ 0x286f9301), (char)(Xoroshiro128Source.getSeed() ^ 0x9482534c)), Integer.valueOf(value))
                });
    }
}
