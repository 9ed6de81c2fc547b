package app.codec;

/**
 * CRC-16 (polynomial 0x1021) over byte data. The running CRC state persists across {@link
 * #encrypt(byte[], short, short)} calls; {@link #transform(byte[], short, short, byte[], short)}
 * finalizes by flipping every CRC bit, copying it out and clearing state. {@link
 * #decrypt(byte[], short, short)} overwrites the state with a 2-byte incoming value.
 */
public class CrcCipher extends SymmetricCipher {

    public static final byte BUFFER_SIZE = (byte) 2;

    private static final byte BYTE_SIZE_BITS = (byte) 8;

    private static final short POLY = (short) 0x1021;

    private byte[] crcBuffer = ArrayFactory.allocate(BUFFER_SIZE, BUFFER_SIZE);

    @Override
    public byte getKeyType() {
        return 1;
    }

    public void updateCrc(byte[] data, short offset, short length) {
        // The CRC is carried in crcBuffer, so it keeps running across calls until transform resets
        // it.
        short crc = ByteArrays.readShort(crcBuffer, (short) 0);
        for (short i = offset; i < (short) (offset + length); i++) {
            // Puts the data byte in the high half so each bit lines up with the CRC's top bit.
            // Sign extension reaches only the low bits, which shift out.
            short value = (short) (data[i] << BYTE_SIZE_BITS);
            for (short bit = 0; bit < BYTE_SIZE_BITS; bit++) {
                boolean msbXor = (short) ((crc ^ value) & 0x8000) != 0;
                crc <<= 1;
                if (msbXor) {
                    crc ^= POLY;
                }
                value <<= 1;
            }
        }
        ByteArrays.writeShort(crcBuffer, (short) 0, crc);
    }

    @Override
    public void encrypt(byte[] data, short offset, short length) {
        updateCrc(data, offset, length);
    }

    @Override
    public short transform(byte[] src, short srcOff, short len, byte[] dst, short dstOff) {
        // 1. Update CRC with data window
        encrypt(src, srcOff, len);
        // 2. Flip all bits (bitwise NOT)
        short crc = (short) (ByteArrays.readShort(crcBuffer, (short) 0) ^ (short) 0xFFFF);
        ByteArrays.writeShort(crcBuffer, (short) 0, crc);
        // 3. Copy the CRC into dst.
        ByteArrays.copyRangeChecked(crcBuffer, (short) 0, dst, dstOff, BUFFER_SIZE);
        // 4. Reset running state for next operation.
        ByteArrays.fill(crcBuffer, (short) 0, BUFFER_SIZE, (byte) 0);
        return BUFFER_SIZE;
    }

    @Override
    public void decrypt(byte[] data, short offset, short length) throws KeyCodecException {
        // Only exactly two bytes are accepted as the new CRC state.
        if (length != BUFFER_SIZE) {
            KeyCodecException.fail((short) 1);
        }
        ByteArrays.copyRange(data, offset, crcBuffer, (short) 0, length);
    }
}
