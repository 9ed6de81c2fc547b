package app.codec;

/**
 * Stand-in for the missing key helper behind the 0x10713c constants of the hidden-string calls.
 * It decodes nothing: each method returns the same int, which the decoders ignore.
 */
public class SeededLongSource {

    /**
     * Always returns 0, and the other three methods return whatever this returns.
     */
    public static int nextInt() {
        return 0;
    }

    public static int getSeed() { return nextInt(); }

    public static int keySeed() { return nextInt(); }

    public static int nextKey() { return nextInt(); }
}
