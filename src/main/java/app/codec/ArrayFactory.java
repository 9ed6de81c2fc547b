package app.codec;

/** Makes the card layer's working arrays. */
public final class ArrayFactory {
    private ArrayFactory() {
    }

    /** A zeroed array of length bytes; event tells when the card clears it (1 on reset, 2 on deselect). */
    public static byte[] allocate(short length, byte event) {
        // A plain heap array, which Java zeroes on creation.
        return new byte[length];
    }
}
