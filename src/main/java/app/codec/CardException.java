package app.codec;

/**
 * An error of the card itself: a bad value or AID, or a status word for a failed card operation.
 */
public class CardException extends ShortError {
    public CardException(short reason) {
        super(reason);
    }

    /**
     * Always throws; the caller's next line is never reached.
     */
    public static void fail(short reason) throws CardException {
        throw new CardException(reason);
    }
}
