package app.codec;

/**
 * Base of the card layer's unchecked errors: each carries a short reason code (a status word or a
 * small code that its subclass names).
 */
public class ShortError extends RuntimeException {
    private final short reason;

    public ShortError(short reason) {
        // The reason appears as a signed decimal, so status word 0x9000 shows as -28672.
        super("reason " + reason);
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }
}
