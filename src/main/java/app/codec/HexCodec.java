/*
 * Converts between byte arrays and hex strings. bytesToHex looks up each nibble in a digit table
 * that is built once during class initialization. hexToBytes turns each pair of characters into
 * one byte, using digit methods looked up by reflection. The static initializer, hexToBytes and
 * hexDigitValue share the public counters state, step, modulus and expected: a repeated check
 * compares (step + state) * state % modulus with expected and, on a mismatch, reloads the counters
 * through reflective getters or fixed numbers. The static initializer and hexToBytes catch every
 * Throwable and rethrow it unchanged through sneakyThrow, so neither declares a checked exception.
 */
package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HexCodec {
    /**
     * Digit table indexed by nibble value 0 to 15 in bytesToHex, so it must hold at least sixteen
     * characters; it is assigned only once, at the end of the static initializer.
     */
    private static final char[] hexDigits;
    /**
     * These four public counters can be changed by any code. With step 1 and modulus 2, (step + n)
     * * n is a product of two consecutive ints and stays even even after int overflow, so the
     * remainder is 0 and matches the starting expected of 0.
     */
    public static int modulus = 2;
    public static int step = 1;
    public static int state;
    public static int expected = 0;

    static {
        try {
            // With state 73 the first check computes (1 + 73) * 73 = 5402, and 5402 % 2 = 0 equals
            // expected 0, so the reflective reload below is skipped while the counters keep their
            // initial values.
            state = 73;
            // Read before any branch, so firstKey comes from this call no matter which branches
            // run later.
            int seed = SplitMix64Source.nextValue();
            int current = state;
            if ((step + current) * current % modulus != expected) {
                Method stateGetter = Class.forName(StringDecryptor.decrypt("",
                        (char) (SplitMix64Source.nextValue() ^ 0x286f931e),
                        (char) (CollatzSource.nextInt() ^ 0x10713c45)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (CollatzSource.nextInt() ^ 0x10713c0a),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed23)), null);
                Object stateValue;
                try {
                    // The static getter is invoked with a null receiver; an
                    // InvocationTargetException is unwrapped so that the target's own exception
                    // reaches the outer catch.
                    stateValue = stateGetter.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // The result is unboxed from Integer, so a getter returning another type fails
                // with ClassCastException and one returning null fails with NullPointerException.
                state = (Integer) stateValue;
                Method expectedGetter = Class.forName(StringDecryptor.decrypt("",
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed13),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006edad),
                        (char) (SplitMix64Source.nextValue() ^ 0x286f93b1)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed41),
                        (char) (SplitMix64Source.nextValue() ^ 0x286f93b5)), null);
                Object expectedValue;
                try {
                    expectedValue = expectedGetter.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                expected = (Integer) expectedValue;
            }
            int firstKeyValue = seed ^ 0x286f932f;
            int checked = state;
            // The same parity test with the factors swapped; under the initial counters it does
            // not fire, and if it did it would force state to 76 and expected to 51.
            if (checked * (step + checked) % modulus != 0) {
                state = 76;
                expected = 51;
            }
            char firstKey = (char) firstKeyValue;
            char secondKey = (char) (SplitMix64Source.nextValue() ^ 0x286f93b7);
            int last = state;
            if ((step + last) * last % modulus != expected) {
                Method stateGetter = Class.forName(StringDecryptor.decrypt("",
                        (char) (CollatzSource.nextInt() ^ 0x10713c1a),
                        (char) (XorShift128Source.getRandomValue() ^ 0x9482534c)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getRandomValue() ^ 0x948253c5),
                        (char) (CollatzSource.nextInt() ^ 0x10713c47)), null);
                Object stateValue;
                try {
                    stateValue = stateGetter.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                state = (Integer) stateValue;
                expected = 37;
            }
            // The table is decoded from the two keys taken above. Any exception before this
            // assignment leaves the class uninitialized, and the JVM then reports an
            // initialization failure.
            hexDigits = StringDecryptor.decrypt("", firstKey, secondKey).toCharArray();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int zero() { return 0; }

    public static int two() { return 2; }

    public static int eighteen() { return 18; }

    /**
     * Each byte yields two characters, high nibble first, so the builder is sized to exactly twice
     * the input length. For byte 0xA5 (value -91), b >> 4 sign-extends to -6 and the 0x0F mask
     * turns that into 10, while b & 0x0F gives 5, so the characters at indexes 10 and 5 are
     * appended. An empty array returns an empty string; a null array throws NullPointerException.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(hexDigits[(b >> 4) & 0x0F]);
            result.append(hexDigits[b & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Each pair of characters becomes one byte, so the output has hex.length() / 2 entries. With
     * an odd length, charAt(i + 1) fails on the last pair with StringIndexOutOfBoundsException. A
     * null string fails at length(). Both are rethrown through sneakyThrow.
     */
    public static byte[] hexToBytes(String hex) {
        try {
            int len = hex.length();
            byte[] result = new byte[len / 2];
            int current = state;
            if ((step + current) * current % modulus != expected) {
                Method stateGetter = Class.forName(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getRandomValue() ^ 0x94825391),
                        (char) (SplitMix64Source.nextValue() ^ 0x286f93be)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (CollatzSource.nextInt() ^ 0x10713c01),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed54),
                        (char) (CollatzSource.nextInt() ^ 0x10713c44)), null);
                Object stateValue;
                try {
                    stateValue = stateGetter.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                state = (Integer) stateValue;
                expected = 22;
            }

            // i advances by two, so i / 2 is the output index; for a two-character input only i =
            // 0 runs and writes result[0].
            for (int i = 0; i < len; i += 2) {
                int loopState = state;
                // Re-run for every pair, since the check later in the loop may have replaced state
                // and expected during the previous pair.
                if ((step + loopState) * loopState % modulus != expected) {
                    state = 89;
                    Method expectedGetter = Class.forName(StringDecryptor.decrypt("",
                            (char) (CollatzSource.nextInt() ^ 0x10713ca8),
                            (char) (XorShift128Source.getRandomValue() ^ 0x94825317),
                            (char) (SplitMix64Source.nextValue() ^ 0x286f93b0)))
                            .getMethod(StringDecryptor.decrypt("",
                            (char) (XorShift128Source.getRandomValue() ^ 0x948253a8),
                            (char) (SplitMix64Source.nextValue() ^ 0x286f93bd),
                            (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed23)), null);
                    Object expectedValue;
                    try {
                        expectedValue = expectedGetter.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    expected = (Integer) expectedValue;
                }

                // Each hex character is converted through a digit method resolved at run time
                char highChar = hex.charAt(i);
                // getDeclaredMethod with a char parameter finds methods of any access level
                // declared on that class, unlike the getMethod lookups used for the no-argument
                // getters; both lookups are repeated on every pair.
                Class<?> digitClass = Class.forName(StringDecryptor.decrypt("",
                        (char) (CollatzSource.nextInt() ^ 0x10713cf0),
                        (char) (SplitMix64Source.nextValue() ^ 0x286f93b5)));
                String digitMethodName = StringDecryptor.decrypt("",
                        (char) (CollatzSource.nextInt() ^ 0x10713c63),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed20));
                Method highDigitMethod = digitClass.getDeclaredMethod(digitMethodName, char.class);
                Object highValue;
                try {
                    highValue = highDigitMethod.invoke(null, highChar);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // The returned Integer is used directly as the nibble value; no range check
                // happens here, so a result outside 0 to 15 flows into the byte arithmetic.
                int high = (Integer) highValue;

                char lowChar = hex.charAt(i + 1);
                Method lowDigitMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (SplitMix64Source.nextValue() ^ 0x286f9370),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed57),
                        (char) (0x1006ed20 ^ PerlinNoiseSource.nextInt())))
                        .getDeclaredMethod(StringDecryptor.decrypt("",
                        (char) (CollatzSource.nextInt() ^ 0x10713ce0),
                        (char) (CollatzSource.nextInt() ^ 0x10713c3e),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed26)), char.class);
                Object lowValue;
                try {
                    lowValue = lowDigitMethod.invoke(null, lowChar);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                int low = (Integer) lowValue;

                int index = i / 2;
                // High digit times 16 plus low digit: for high 15 and low 15 this is 255, which
                // the cast at the store turns into byte -1; for high 1 and low 15 it is 31.
                int byteValue = high * 16 + low;
                int checkState = state;
                int product = (step + checkState) * checkState;
                Method divisorGetter = Class.forName(StringDecryptor.decrypt("",
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed61),
                        (char) (SplitMix64Source.nextValue() ^ 0x286f934a),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed23)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (SplitMix64Source.nextValue() ^ 0x286f93b1),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed22)), null);
                Object divisorValue;
                try {
                    divisorValue = divisorGetter.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // Divisor and comparand both come from reflective getters; a divisor of 0 makes %
                // throw ArithmeticException, which is rethrown like the other failures.
                int remainder = product % ((Integer) divisorValue).intValue();
                Method comparandGetter = Class.forName(StringDecryptor.decrypt("",
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006eda2),
                        (char) (0x1006ed23 ^ PerlinNoiseSource.nextInt())))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getRandomValue() ^ 0x9482533d),
                        (char) (SplitMix64Source.nextValue() ^ 0x286f9371),
                        (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed21)), null);
                Object comparandValue;
                try {
                    comparandValue = comparandGetter.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // A mismatch only replaces state from another getter and sets expected to 53; the
                // byte is stored either way, so this test does not change the output.
                if (remainder != ((Integer) comparandValue).intValue()) {
                    Method stateGetter = Class.forName(StringDecryptor.decrypt("",
                            (char) (SplitMix64Source.nextValue() ^ 0x286f9358),
                            (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed24)))
                            .getMethod(StringDecryptor.decrypt("",
                            (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed8a),
                            (char) (0x286f93b0 ^ SplitMix64Source.nextValue())), null);
                    Object stateValue;
                    try {
                        stateValue = stateGetter.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    state = (Integer) stateValue;
                    expected = 53;
                }
                result[index] = (byte) byteValue;
            }

            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps one hex digit to 0 to 15, accepting upper and lower case, and returns -1 for anything
     * else. Digits give c - 48; letters subtract 55 or 87, so 'A' (65) and 'a' (97) both give 10
     * and 'F' (70) gives 15.
     */
    private static int hexDigitValue(char c) throws Throwable {
        if ('0' <= c) {
            int current = state;
            int increment = step;
            int divisor = modulus;
            // The same counter check as elsewhere, run on local copies; it only adjusts state and
            // expected and does not affect the value returned.
            if (current * (current + increment) % divisor != 0) {
                state = 70;
                expected = 41;
            }
            // Characters above '9' skip this block and fall through to the letter ranges below.
            if (c <= '9') {
                int checkState = state;
                if (checkState * (increment + checkState) % divisor != 0) {
                    Method stateGetter = Class.forName(StringDecryptor.decrypt("",
                            (char) (PerlinNoiseSource.nextInt() ^ 0x1006ed37),
                            (char) (CollatzSource.nextInt() ^ 0x10713ca5),
                            (char) (SplitMix64Source.nextValue() ^ 0x286f93b4)))
                            .getMethod(StringDecryptor.decrypt("",
                            (char) (SplitMix64Source.nextValue() ^ 0x286f938a),
                            (char) (SplitMix64Source.nextValue() ^ 0x286f93b1)), null);
                    Object stateValue;
                    try {
                        stateValue = stateGetter.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    state = (Integer) stateValue;
                    Method expectedGetter = Class.forName(StringDecryptor.decrypt("",
                            (char) (PerlinNoiseSource.nextInt() ^ 0x1006edaf),
                            (char) (XorShift128Source.getRandomValue() ^ 0x94825344)))
                            .getMethod(StringDecryptor.decrypt("",
                            (char) (XorShift128Source.getRandomValue() ^ 0x9482537c),
                            (char) (SplitMix64Source.nextValue() ^ 0x286f93b3)), null);
                    Object expectedValue;
                    try {
                        expectedValue = expectedGetter.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    expected = (Integer) expectedValue;
                }
                return c - 48;
            }
        }
        if ('A' <= c && c <= 'F') {
            return c - 55;
        }
        if ('a' <= c && c <= 'f') {
            return c - 87;
        }
        // Reached by characters below '0', between '9' and 'A', between 'F' and 'a', or above 'f'.
        return -1;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged,
        // checked or not. The RuntimeException return type lets callers write throw
        // sneakyThrow(x), so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
