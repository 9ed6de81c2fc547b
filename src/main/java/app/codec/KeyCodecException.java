package app.codec;

/**
 * A crypto error of the card layer: 1 illegal value, 2 uninitialised key, 3 no such algorithm,
 * 4 not initialised, 5 illegal use.
 */
public class KeyCodecException extends ShortError {
    public KeyCodecException(short reason) {
        super(reason);
    }

    /**
     * Always throws; the void return only lets callers write it as a statement.
     */
    public static void fail(short reason) throws KeyCodecException {
        throw new KeyCodecException(reason);
    }
}
