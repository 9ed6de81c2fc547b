package app.codec;

/** A key of the card layer. */
public interface Mixer {
    /** Whether the key holds a value. */
    boolean isValid();

    /** The key's size in bits. */
    short bitLength();
}
