package app.codec;

/** Hands out an int (the value a {@link LongHolder} keeps). */
public interface IntSource {
    /**
     * Returns the value a LongHolder keeps; no range is stated.
     */
    int getValue();
}
