/*
 * Keeps a two-dimensional key array and a flat data array. Each array is copied in through
 * ArrayUtils on construction and copied out again by copyData and copyKeys, so callers never hold
 * the store's own arrays. The public static counter fields are shared by every instance and
 * rewritten by several methods when an arithmetic check fails, but no returned value depends on
 * them.
 */
package app.codec;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

/**
 * Holds copies of a key array and a data array.
 */
public class ByteStore {
    /**
     * These empty starting values are replaced in the constructor by the copies of its arguments.
     */
    private byte[][] keys = new byte[0][0];
    private byte[] data = new byte[0];
    public static int counterBase = 1;
    public static int counterStep = 2;
    public static int counterLimit = 0;
    public static int counterIndex = 1;
    public static int zeroValue() { return 0; }
    public static int oneValue() { return 1; }
    public static int twoValue() { return 2; }
    public static int fiftySevenValue() { return 57; }

    /**
     * Creates empty object
     */
    public static ByteStore createEmpty() {
        ByteStore store = new ByteStore(new byte[0][0], new byte[0]);
        int index = counterIndex;
        // With the starting values counterIndex 1 and counterBase 1 this is 1*(1+1)%2 = 0, so the
        // counters stay unchanged. The check only decides whether the shared static state is
        // rewritten, not what is returned.
        if (index * (counterBase + index) % counterStep != zeroValue()) {
            counterIndex = 80;
            counterBase = 35;
        }
        return store;
    }

    /**
     * Constructor of this class.
     *
     * @param keys the keys. All keys will be copied using {@link ArrayUtils#copy(byte[][])}.
     * @param data the data. Data will be copied using {@link ArrayUtils#copy(byte[])}.
     */
    public ByteStore(byte[][] keys, byte[] data) {
        this.keys = ArrayUtils.copy(keys);
        this.data = ArrayUtils.copy(data);
    }

    public boolean hasData() {
        // Covers both a null array and an empty one, so a store built from zero-length data
        // reports false.
        if (data != null && data.length > 0) {
            int index = counterIndex;
            if (index * (oneValue() + index) % counterStep != zeroValue()) {
                counterIndex = twoValue();
                counterLimit = oneValue();
            }
            return true;
        }
        return false;
    }

    public byte[] copyData() {
        byte[] copy = ArrayUtils.copy(data);
        int index = counterIndex;
        if ((counterBase + index) * index % counterStep != counterLimit) {
            counterIndex = fiftySevenValue();
            counterLimit = 40;
        }
        return copy;
    }

    public boolean hasKeys() {
        int index = counterIndex;
        if (index * (counterBase + index) % twoValue() != zeroValue()) {
            counterIndex = fiftySevenValue();
            counterLimit = 14;
        }
        // The key count is read after the counter update, so the result depends only on the keys
        // array and not on the shared counters.
        return keys != null && keys.length > 0;
    }

    public byte[][] copyKeys() {
        byte[][] copy = ArrayUtils.copy(keys);
        if ((counterIndex + oneValue()) * counterIndex % counterStep != zeroValue()) {
            counterIndex = fiftySevenValue();
            counterBase = 13;
        }
        return copy;
    }
}
