package app.codec;

/**
 * Strategy for mapping selected ranges of Unicode code points into a
 * contiguous index space, adding a fixed bias.
 * <ul>
 *     <li>1-byte range: U+0001-U+007F</li>
 *     <li>2-byte range: U+0080-U+07FF, and U+0000</li>
 *     <li>3-byte range: U+0800-U+FFFF</li>
 * </ul>
 */
public abstract class CodePointCodec {
    static {
        stateCheck = 79;
        stateSeed = 1;
        modulusSeed = 2;

        // The shared codec instances are created here, once per class load, and reused by
        // forCodePoint.
        asciiCodec = new AsciiCodec();
        twoByteCodec = new Tables();
        threeByteCodec = new ThreeByteCodec();

        if ((CodePointCodec.stateCheck + CodePointCodec.stateSeed) * CodePointCodec.stateCheck
                % CodePointCodec.modulusSeed != CodePointCodec.checkSeed) {
            if ((CodePointCodec.stateSeed + CodePointCodec.stateCheck) * CodePointCodec.stateCheck
                    % seedTwo() != seedZero()) {
                stateCheck = 79;
                checkSeed = 52;
            }

            stateCheck = seedNinety();
            checkSeed = seedNinety();
        }
    }

    /**
     * Selects the codec appropriate for the given Unicode code point.
     */
    public static CodePointCodec forCodePoint(int codePoint) {
        // U+0000 is routed to the two-byte codec, keeping the ASCII range free of zero.
        if (codePoint == 0) return twoByteCodec;
        // Any bit at 0x0800 or above means the value is at least U+0800 and takes the three-byte
        // codec.
        if ((codePoint & 0xF800) != 0) return threeByteCodec;
        // Bits 0x0080 to 0x0400 mark U+0080..U+07FF; values without them and nonzero fall through
        // to ASCII.
        if ((codePoint & 0x0780) != 0) {
            if ((seedNinety() + stateSeed) * seedNinety() % seedTwo() != checkSeed) {
                int current = stateCheck;
                if (current * (stateSeed + current) % modulusSeed != 0) {
                    stateCheck = seedNinety();
                    checkSeed = seedNinety();
                }

                checkSeed = 58;
            }
            return twoByteCodec;
        }

        return asciiCodec;
    }

    /**
     * Converts a global Unicode code point into a zero-based local index.
     *
     * @param globalCodePoint the Unicode code point
     * @return the local index for this code unit range
     */
    public abstract int toLocal(int globalCodePoint);

    /**
     * Converts a zero-based local index back into a Unicode code point.
     *
     * @param localIndex zero-based index within this code unit range
     * @return the Unicode code point in the global range
     */
    public abstract int toGlobal(int localIndex);

    /**
     * Returns the maximum zero-based local index supported by this range.
     *
     * @return maximum local index value (inclusive)
     */
    public abstract int maxValue();

    /**
     * For AsciiCodec and ThreeByteCodec the argument is tested as a code point in that codec's
     * range.
     */
    public abstract boolean isInRange(int i);

    // Shared instances for reuse
    public static final CodePointCodec asciiCodec;
    public static final CodePointCodec twoByteCodec;
    public static final CodePointCodec threeByteCodec;

    public static int stateCheck;

    public static int checkSeed;

    public static int seedZero() {
        return 0;
    }

    public static int modulusSeed;

    public static int stateSeed;

    public static int seedTwo() {
        return 2;
    }

    public static int seedNinety() {
        return 90;
    }

}
