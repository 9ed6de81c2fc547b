package app.codec;

/**
 * One frame of an APDU split for a small transport: its type, the number of frames still to
 * follow (or its index) and its bytes. The first byte of a received frame carries the type in its
 * top three bits and that number in the low five.
 */
public final class ApduFrame {
    private final FrameType type;
    private final int index;
    private final byte[] data;

    public ApduFrame(FrameType type, int index, byte[] data) {
        this.type = type;
        this.index = index;
        this.data = data;
    }

    public enum FrameType {
        SINGLE(0x00), FIRST(0x20), MIDDLE(0x40), LAST(0x60), COMMAND(0x80);

        private final int bits;

        FrameType(int bits) {
            this.bits = bits;
        }

        public static FrameType fromHeader(byte header) {
            for (FrameType type : values()) {
                // Only the top three bits choose the type. The low five bits hold the frame count
                // and are masked off, e.g. header 0x45 is MIDDLE with 5.
                if (type.bits == (header & 0xE0)) {
                    return type;
                }
            }
            // Top bits of 0xA0, 0xC0 or 0xE0 match no type.
            throw new IllegalArgumentException("Unknown frame type " + (header & 0xE0));
        }
    }
}
