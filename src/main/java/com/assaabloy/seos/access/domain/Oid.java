package com.assaabloy.seos.access.domain;

import java.io.ByteArrayOutputStream;

/**
 * An object identifier as the applet names its ADFs: tag 06 with the DER content octets.
 */
public final class Oid extends SeosObject {

    public static final SeosTag TAG = new SeosTag(0x06);

    private final String dotted;

    /** @param dotted the identifier in dotted form, such as 1.3.6.1.4.1 */
    public Oid(String dotted) {
        super(TAG, encode(dotted));
        this.dotted = dotted;
    }

    private static byte[] encode(String dotted) {
        String[] parts = dotted.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("An OID needs two arcs at least: " + dotted);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeArc(out, Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            writeArc(out, Long.parseLong(parts[i]));
        }
        return out.toByteArray();
    }

    // Base 128, most significant group first, the high bit set on all but the last byte
    private static void writeArc(ByteArrayOutputStream out, long arc) {
        int groups = 1;
        while (groups < 10 && (arc >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            out.write((int) ((arc >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }

    @Override
    public String toString() {
        return dotted;
    }
}
