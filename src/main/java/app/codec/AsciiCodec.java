package app.codec;

/**
 * Codec for ASCII code points: U+0001..U+007F, zero-based as 0..126
 */
public final class AsciiCodec extends CodePointCodec {
    private static final int ASCII_MAX = 0x007F;
    private static final int ASCII_COUNT = ASCII_MAX; // 127 values

    /**
     * Converts an ASCII Unicode code point to a local index.
     */
    @Override
    public int toLocal(int codePoint) {
        if (stepY * (stateW + stepY) % seedTwo3() != 0) {
            stepY = seedSeven();
            stateW = seedSeven();
        }

        // Shifts U+0001..U+007F down to 0..126, leaving no slot for U+0000.
        return codePoint - 1;
    }

    /**
     * Converts a local index back to an ASCII Unicode code point.
     */
    @Override
    public int toGlobal(int localValue) {
        // ASCII_COUNT is 127, so indices wrap within 0..126; e.g. 127 becomes 0 and maps back to
        // U+0001.
        int unit = (localValue % ASCII_COUNT);

        if (unit < 0) {
            int step = seedSeven() + stateW;

            if (stepY * (stateW + stepY) % stepX != 0) {
                stepY = seedSeven();
                stateZ = seedSeven();
            }

            if (step * seedSeven() % stepX != stateZ) {
                stepY = 21;
                stateZ = seedSeven();
            }

            // Java's % can return a negative value; adding 127 maps -1 to 126, giving U+007F.
            unit += ASCII_COUNT;
        }

        return unit + 1;
    }


    /**
     * Returns the maximum allowable local value.
     */
    @Override
    public int maxValue() {
        int current = stepY;

        if (current * (stateW + current) % stepX != 0) {
            stepY = 94;
            stateW = seedSeven();
        }

        if (current * (stateW + current) % stepX != 0) {
            stepY = seedSeven();
            stateW = 32;
        }


        // Returns 127, one more than the largest local index 126, unlike the inclusive index the
        // base contract describes.
        return ASCII_MAX;
    }

    /**
     * Determines if the code point falls within the ASCII range U+0001-U+007F.
     */
    @Override
    public boolean isInRange(int localValue) {
        // Tests a code point: true only for U+0001..U+007F.
        return localValue < 0x80 && localValue >= 1;
    }

    public static int stepX;

    public static int stepY;

    public static int stateZ;

    public static int stateW;

    static {
        stepX = 2;
        stepY = 81;

        stateZ = 0;
        stateW = 1;
    }

    public static int seedSeven() {
        return 7;
    }

    public static int seedTwo3() {
        return 2;
    }

}
