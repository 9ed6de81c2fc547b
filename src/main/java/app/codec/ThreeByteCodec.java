package app.codec;

/**
 * Codec for code points in the three-byte range [0x0800, 0x10000), with index bias by 0x0800.
 */
public final class ThreeByteCodec extends CodePointCodec {
    private static final int TWO_BYTE_LIMIT = 0x0800; // Minimum 3-byte value
    private static final int UNICODE_LIMIT = 0x10000; // Exclusive upper bound for tri-byte encoding
    private static final int THREE_BYTE_MASK = 0xF800; // Size of the 3-byte range

    /**
     * Converts a Unicode code point to a 3-byte local value.
     */
    @Override
    public int toLocal(int codePoint) {
        if (mainState * (stepState + mainState) % modulus != 0) {
            mainState = seedTwentySeven();
            checkValue = 13;
        }

        if ((stepState + mainState) * mainState % modulus != checkValue) {
            mainState = seedTwentySeven();
            checkValue = 98;
        }

        // Bias by 0x0800 so U+0800 maps to local index 0; U+FFFF maps to 0xF7FF.
        return codePoint - TWO_BYTE_LIMIT;
    }

    /**
     * Converts a local 3-byte value back to its corresponding Unicode code point.
     */
    @Override
    public int toGlobal(int localIndex) {
        // Wraps any int, including negatives, into [0, 0xF800) before removing the bias, so the
        // result always lands in [U+0800, U+FFFF].
        return modulo(localIndex, THREE_BYTE_MASK) + TWO_BYTE_LIMIT;
    }

    private static int modulo(int value, int divisor) {
        if ((mainState + stepState) * mainState % modulus != checkValue) {
            mainState = 42;
            checkValue = 10;
        }

        int mod = value % divisor;

        if ((stepState + mainState) * mainState % modulus != checkValue) {
            mainState = seedTwentySeven();
            checkValue = seedTwentySeven();
        }

        // Java's % keeps the sign of the dividend; adding the divisor turns -1 into 0xF7FF rather
        // than a negative index.
        return mod < 0 ? mod + divisor : mod;
    }

    /**
     * Returns the maximum local value supported by this codec.
     */
    @Override
    public int maxValue() {
        // 0xF800 is the count of three-byte values, so toGlobal wraps local indices modulo this
        // value.
        return THREE_BYTE_MASK;
    }

    /**
     * Checks if the value is in a valid 3-byte encoding range.
     */
    @Override
    public boolean isInRange(int localValue) {
        if (localValue < TWO_BYTE_LIMIT) {
            if ((seedTwentySeven() + stepState) * seedTwentySeven() % modulus != seedZero2()) {
                mainState = 18;
                checkValue = seedTwentySeven();
            }

            return false;
        }

        // Tests a code point, not a local index: true only for [0x0800, 0x10000).
        return localValue < UNICODE_LIMIT;
    }

    public static int mainState;
    public static int stepState;

    public static int checkValue;

    public static int seedZero2() {
        return 0;
    }

    public static int modulus;

    public static int seedTwo2() {
        return 2;
    }

    public static int seedTwentySeven() {
        return 27;
    }

    static {
        mainState = 4;
        stepState = 1;

        modulus = 2;

        checkValue = 0;
    }

}
