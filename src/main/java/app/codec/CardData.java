package app.codec;

/** The card's answer to a command: data, then the two status word bytes. */
public final class CardData {
    private final byte[] bytes;

    CardData(byte[] data, short statusWord) {
        // Two extra bytes hold the status word after the data; 3 data bytes make 5, with the
        // status at 3 and 4.
        bytes = new byte[data.length + 2];
        ByteArrays.copyRange(data, (short) 0, bytes, (short) 0, (short) data.length);
        ByteArrays.writeShort(bytes, (short) data.length, statusWord);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
