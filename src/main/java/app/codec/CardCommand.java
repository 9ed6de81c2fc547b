package app.codec;

/** A command APDU sent to the card: CLA, INS, P1, P2, then Lc and the data when there are any. */
public final class CardCommand {
    private final byte[] bytes;

    public CardCommand(byte[] bytes) {
        // Cloned on the way in and out, so no caller can change the stored command.
        this.bytes = bytes.clone();
    }

    byte[] getBytes() {
        return bytes.clone();
    }
}
