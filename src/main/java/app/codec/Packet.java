/*
 * Thin wrapper that holds a PacketCore and forwards every call to it: construction from a type and
 * size or from a trailer and header, access to both parts, and flush. The five TYPE constants
 * define the byte codes 1 to 5.
 */
package app.codec;

public final class Packet {
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_2 = 2;
    private PacketCore core;

    public Packet(byte type, short size) throws KeyCodecException {
        super();
        this.core = new PacketCore(type, size);
    }

    public Packet(Trailer trailer, Header header) throws KeyCodecException {
        super();
        this.core = new PacketCore(trailer, header);
    }

    public Header getHeader() {
        return this.core.headerPart();
    }

    public Trailer getTrailer() {
        return this.core.trailerPart();
    }

    public final void flush() throws KeyCodecException {
        this.core.flushPart();
    }
}
