/*
 * Shifts each character of a string within its own code point range by an offset built from its
 * position and key, so each output character stays in its input's range; the static fields only
 * feed guard checks that never touch the result.
 */
package app.codec;

public class Utf16Transcoder extends KeyedDecoderBase {
    public static int stepA;

    public static int modulusB;

    public static int stateC;

    @Override
    public String transcode(String input, char xorKey, char stride) {
        // With the initial values 66, 1 and 2, 66*67 is even, so this branch is skipped.
        if (stateC * (stepA + stateC) % modulusB != 0) {
            stateC = seedNinetyOne();
            stepA = 38;
        }

        // Sized to the input length; only the first i entries form the result.
        int[] codePoints = new int[input.length()];
        CharSource source = new CharSource(input);
        int i = 0;
        while (source.hasNext()) {
            int ch = source.nextChar();
            // Shift each character within its own range by a position-dependent offset
            CodePointCodec codec = CodePointCodec.forCodePoint(ch);
            int local = codec.toLocal(ch);
            // For example, i=0 and xorKey=3 give 3, so 'A' (local 64) becomes candidate 67, which
            // the ASCII codec maps to 68, 'D'.
            int shuffled = (i * stride) ^ xorKey;
            int candidate = local + shuffled;
            int decoded = codec.toGlobal(candidate);
            if (stateC * (stepA + stateC) % modulusB != 0) {
                stateC = seedNinetyOne();
                stepA = 30;
            }
            codePoints[i++] = decoded;
        }

        return new String(codePoints, 0, i);
    }

    static {
        stepA = 1;

        modulusB = 2;

        stateC = 66;
    }

    public static int seedNinetyOne() {
        return 91;
    }

}
