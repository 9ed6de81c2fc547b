/*
 * Static helpers for byte arrays indexed by short offsets: copying ranges, reading and writing
 * big-endian 16-bit values, comparing ranges and filling them. The copy and fill methods return
 * the offset just past what they wrote, so calls can be chained to build up a buffer step by step.
 */
package app.codec;

public class ByteArrays  {
    public ByteArrays() {
        super();
    }

    public static final short copyRange(byte[] source, short sourceOffset, byte[] target, short targetOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException {
        int readIndex = sourceOffset;
        // The bytes pass through a temporary buffer so the copy stays correct when source and
        // target are the same array with overlapping ranges. A negative length fails here with
        // NegativeArraySizeException.
        byte[] buffer = new byte[length];
        int end = readIndex + length;
        int bufferIndex = 0;
        while(readIndex < end) {
            buffer[bufferIndex] = source[readIndex];
            ++readIndex;
            ++bufferIndex;
        }

        int writeIndex = targetOffset;
        int index = 0;
        while(index < length) {
            target[writeIndex] = buffer[index];
            // Each staged byte is cleared once it is written, so the temporary buffer keeps no
            // data.
            buffer[index] = 0;
            ++index;
            ++writeIndex;
        }

        // For example, copying 3 bytes to target offset 4 returns 7.
        return ((short)(targetOffset + length));
    }

    public static final short writeShort(byte[] target, short offset, short value) throws ShortCodeError, ArrayIndexOutOfBoundsException, NullPointerException {
        // Big-endian: 0x1234 stores 0x12 at offset and 0x34 at offset + 1.
        target[offset] = ((byte)(value >> 8));
        target[offset + 1] = ((byte)value);
        return ((short)(((short)offset) + 2));
    }

    public static final byte compareRange(byte[] first, short firstOffset, byte[] second, short secondOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException {
        byte left;
        byte right;
        if(!(length < 0)) {
            if(length != 0) {
                // read the last bytes first so an out-of-range span fails before comparing
                left = first[firstOffset + length - 1];
                right = second[secondOffset + length - 1];
            }

            short index;
            for(index = 0; index < length; ++index) {
                left = first[firstOffset + index];
                right = second[secondOffset + index];
                if(left != right) {
                    byte result = -1;
                    // The comparison uses signed byte values, so 0x80 (-128) orders below 0x01.
                    if(left >= right) {
                        result = 1;
                    }

                    return ((byte)result);
                }
            }

            // A zero length reaches here without reading either array and counts as equal.
            return 0;
        }

        throw new ArrayIndexOutOfBoundsException();
    }

    public static final short readShort(byte[] source, short offset) throws ArrayIndexOutOfBoundsException, NullPointerException {
        // The low byte is masked to 0..255 so its sign does not leak into the result: bytes 0x01,
        // 0xFF give 256 + 255 = 511 rather than 255.
        return ((short)((((short)source[offset]) << 8) + (((short)source[offset + 1]) & 255)));
    }

    public static final short copyRangeChecked(byte[] source, short sourceOffset, byte[] target, short targetOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException, ShortCodeError {
        return ByteArrays.copyRange(source, sourceOffset, target, targetOffset, length);
    }

    public static final short joinBytes(byte high, byte low) {
        return ((short)((((short)high) << 8) + (((short)low) & 255)));
    }

    public static final short fill(byte[] target, short offset, short length, byte value) throws ArrayIndexOutOfBoundsException, NullPointerException {
        short remaining = length;
        if(length >= 0) {
            while(remaining > 0) {
                target[offset] = value;
                --remaining;
                ++offset;
            }

            // After the loop remaining is 0, so this is the offset just past the filled range; a
            // zero length returns the offset unchanged.
            return ((short)(((short)offset) + remaining));
        }

        throw new ArrayIndexOutOfBoundsException();
    }
}
