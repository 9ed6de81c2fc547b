package app.codec;

/**
 * An APDU message to send in one frame: a header byte and its data.
 */
public final class ApduMessage {
    private final byte header;
    private final byte[] data;

    /**
     * The data array is kept as given, not copied, so later changes by the caller show through
     * getData.
     */
    public ApduMessage(byte header, byte[] data) {
        this.header = header;
        this.data = data;
    }

    public byte getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }
}
