/*
 * Computes a CRC-32 over data given in pieces. encrypt folds bytes into a running value kept
 * big-endian in crcBuffer. transform adds a last piece, complements the value, copies its four
 * bytes out and zeroes the buffer so the next run starts from zero. decrypt loads a four-byte
 * state for later calls to continue from.
 */
package app.codec;

/**
 * CRC-32 (polynomial 0x04C11DB7, most significant bit first), the second checksum that {@link
 * SymmetricCipher#create} makes; it keeps its running state the way {@link CrcCipher} does.
 */
public class BlockSymmetricCipher extends SymmetricCipher {

    public static final byte BUFFER_SIZE = (byte) 4;

    private static final int POLY = 0x04C11DB7;

    private final byte[] crcBuffer = ArrayFactory.allocate(BUFFER_SIZE, (byte) 2);

    @Override
    public byte getKeyType() {
        return TYPE_SECOND;
    }

    @Override
    public void encrypt(byte[] data, short offset, short length) {
        int crc = readState();
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                // A negative crc has its top bit set, so the bit shifted out brings in the
                // polynomial: 0x80000000 becomes 0 ^ 0x04C11DB7.
                crc = crc < 0 ? (crc << 1) ^ POLY : crc << 1;
            }
        }
        writeState(crc);
    }

    @Override
    public short transform(byte[] src, short srcOff, short len, byte[] dst, short dstOff) {
        encrypt(src, srcOff, len);
        writeState(~readState());
        ByteArrays.copyRange(crcBuffer, (short) 0, dst, dstOff, BUFFER_SIZE);
        ByteArrays.fill(crcBuffer, (short) 0, BUFFER_SIZE, (byte) 0);
        return BUFFER_SIZE;
    }

    @Override
    public void decrypt(byte[] data, short offset, short length) throws KeyCodecException {
        // Only exactly four bytes are accepted as the new CRC state.
        if (length != BUFFER_SIZE) {
            KeyCodecException.fail((short) 1);
        }
        ByteArrays.copyRange(data, offset, crcBuffer, (short) 0, length);
    }

    private int readState() {
        // The low half is masked because readShort's value is sign-extended: a low half of 0x8000
        // would otherwise set all upper 16 bits. The high half's sign extension is shifted out.
        return (ByteArrays.readShort(crcBuffer, (short) 0) << 16) | (ByteArrays.readShort(crcBuffer, (short) 2) & 0xFFFF);
    }

    private void writeState(int crc) {
        ByteArrays.writeShort(crcBuffer, (short) 0, (short) (crc >>> 16));
        ByteArrays.writeShort(crcBuffer, (short) 2, (short) crc);
    }
}
