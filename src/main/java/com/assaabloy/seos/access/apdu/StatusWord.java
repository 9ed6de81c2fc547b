package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * The two status bytes SW1 SW2 that end every response APDU (ISO/IEC 7816-4).
 */
public final class StatusWord {

    /** 90 00: the command completed. */
    public static final StatusWord NO_ERROR = new StatusWord(0x90, 0x00);
    /** 61 XX: XX more response bytes wait for a GET RESPONSE (00 meaning 256). */
    public static final StatusWord BYTES_REMAINING = new StatusWord(0x61, 0x00);
    /** 67 00: wrong length. */
    public static final StatusWord WRONG_LENGTH = new StatusWord(0x67, 0x00);
    /** 6A 82: file or application not found. */
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A, 0x82);
    /** 6F 00: failure with no precise diagnosis. */
    public static final StatusWord UNKNOWN = new StatusWord(0x6F, 0x00);

    private final int sw1;
    private final int sw2;

    private StatusWord(int sw1, int sw2) {
        // Masking keeps SW1 and SW2 in 0..255, so a sign-extended byte from parse, where 0x90 is
        // -112, equals the int constants.
        this.sw1 = sw1 & 0xFF;
        this.sw2 = sw2 & 0xFF;
    }

    /** The status word in the last two bytes of the given array (a whole response or just SW1 SW2). */
    public static StatusWord parse(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A status word needs two bytes");
        }
        // Only the last two bytes are read, so a response with data parses like bare SW1 SW2: 01
        // 02 90 00 gives 90 00.
        return new StatusWord(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    int sw1() {
        return sw1;
    }

    int sw2() {
        return sw2;
    }

    public byte[] toBytes() {
        return new byte[] {(byte) sw1, (byte) sw2};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public boolean equals(Object other) {
        // Both bytes must match, so a 61 XX status equals BYTES_REMAINING only when XX is 00.
        return other instanceof StatusWord && ((StatusWord) other).sw1 == sw1 && ((StatusWord) other).sw2 == sw2;
    }

    @Override
    public int hashCode() {
        // Both halves fit in eight bits, so each pair hashes distinctly: 6A 82 gives 0x6A82.
        return (sw1 << 8) | sw2;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
