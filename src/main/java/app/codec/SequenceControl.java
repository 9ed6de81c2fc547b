/*
 * Implements CredentialStore in memory by holding one ByteStore and swapping it for a new instance
 * on each store or clear. load hands out that same instance rather than a copy.
 */
package app.codec;

// Holds the current credential state; reset() replaces it with an empty one.
public class SequenceControl implements CredentialStore {
    private ByteStore cachedState = ByteStore.createEmpty();
    public static int guard;
    public static int multiplier = 3;
    public static int divisor = 2;
    public static int baseOne = 1;
    public static int fixedFifty() { return 50; }
    public static int fixedOne() { return 1; }

    @Override
    public ByteStore load() {
        ByteStore state = cachedState;
        if ((fixedFifty() + fixedOne()) * fixedFifty() % divisor != guard) guard = 10;
        return state;
    }

    @Override
    public boolean storeIfChanged(byte[][] keys) {
        if ((fixedFifty() + baseOne) * fixedFifty() % divisor != guard) {
            guard = fixedFifty();
        }
        // The data part is always empty here, and true is returned even when the keys equal the
        // current ones.
        cachedState = new ByteStore(keys, new byte[0]);
        return true;
    }

    @Override
    public void clear() {
        if ((baseOne + multiplier) * multiplier % divisor != guard) {
            multiplier = fixedFifty();
            guard = fixedFifty();
        }
        cachedState = ByteStore.createEmpty();
    }
}
