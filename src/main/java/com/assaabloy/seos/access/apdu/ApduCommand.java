package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * A command APDU: the header CLA INS P1 P2, optional data and an optional expected length Le,
 * in the short or extended encoding of ISO/IEC 7816-4.
 */
public final class ApduCommand {

    /**
     * Largest short Le, written as 00.
     */
    private static final int SHORT_MAX = 256;
    /**
     * Largest extended Le, written as 00 00; data stays below it, at 65535 bytes at most.
     */
    private static final int EXTENDED_MAX = 65536;

    private final byte[] header;
    private final byte[] data;
    private final Integer le;

    /**
     * @param data the command data, empty or null for none
     * @param le the number of response bytes expected (1 to 65536), or null for none
     */
    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        // Le 0 is rejected; 256 and 65536 stand for the encoded 00 and 00 00.
        if (le != null && (le < 1 || le > EXTENDED_MAX)) {
            throw new IllegalArgumentException("Le out of range: " + le);
        }
        // The extended Lc has two bytes, so 65535 bytes is the most data allowed.
        if (data != null && data.length >= EXTENDED_MAX) {
            throw new IllegalArgumentException("Data too long: " + data.length);
        }
        this.header = new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2};
        // Cloned, so the caller's array can change afterwards without affecting this command.
        this.data = data == null ? new byte[0] : data.clone();
        this.le = le;
    }

    /**
     * Reads the four ISO cases, short or extended; any other length throws
     * IllegalArgumentException.
     */
    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("An APDU needs at least four header bytes");
        }
        int length = apdu.length;
        if (length == 4) {
            return create(apdu, 0, 0, null);
        }
        int b4 = apdu[4] & 0xFF;
        if (length == 5) {
            // Case 2 short: a lone fifth byte is Le, and 00 means 256.
            return create(apdu, 0, 0, b4 == 0 ? SHORT_MAX : b4);
        }
        // A nonzero fifth byte is a short Lc; a zero one starts the extended form.
        if (b4 != 0) {
            if (length == 5 + b4) {
                // Case 3 short: for example, 00 A4 04 00 02 3F 00 is five header and length bytes
                // plus two data bytes.
                return create(apdu, 5, b4, null);
            }
            if (length == 6 + b4) {
                int le = apdu[length - 1] & 0xFF;
                // Case 4 short: Lc, then the data, then one Le byte.
                return create(apdu, 5, b4, le == 0 ? SHORT_MAX : le);
            }
        } else if (length >= 7) {
            int value = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (length == 7) {
                // Case 2 extended: 00, then a two-byte Le, where 00 00 means 65536.
                return create(apdu, 0, 0, value == 0 ? EXTENDED_MAX : value);
            }
            // An extended Lc of zero is not allowed, so such APDUs fall through to the exception.
            if (value != 0 && length == 7 + value) {
                return create(apdu, 7, value, null);
            }
            if (value != 0 && length == 9 + value) {
                // Case 4 extended: 00, Lc, the data, then a two-byte Le with no leading zero.
                int le = ((apdu[length - 2] & 0xFF) << 8) | (apdu[length - 1] & 0xFF);
                return create(apdu, 7, value, le == 0 ? EXTENDED_MAX : le);
            }
        }
        throw new IllegalArgumentException("Malformed APDU: " + HexUtils.toHex(apdu));
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    private static ApduCommand create(byte[] apdu, int offset, int length, Integer le) {
        // The header bytes are passed as sign-extended ints; the constructor's byte casts restore
        // them.
        return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3],
                Arrays.copyOfRange(apdu, offset, offset + length), le);
    }

    /** CLA INS P1 P2. */
    public byte[] getHeader() {
        return header.clone();
    }

    /** The command data; empty when there is none. */
    public byte[] getData() {
        return data.clone();
    }

    /** SELECT (INS A4) by name (P1 04), the way an application is selected by its AID. */
    public boolean isSelectAid() {
        // CLA and P2 are not compared.
        return header[1] == (byte) 0xA4 && header[2] == 0x04;
    }

    /** The expected response length, or null when none is expected. */
    public Integer getLe() {
        return le;
    }

    /**
     * The same command without its data, its CLA's secure-messaging and chaining bits set as
     * given (secure messaging as 0C).
     */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        // 0x1C clears both fields first; for example, CLA 00 with both set becomes 1C, and CLA 0C
        // with neither becomes 00.
        int cla = (header[0] & ~0x1C) | (secureMessaging ? 0x0C : 0) | (chained ? 0x10 : 0);
        return new ApduCommand(cla, header[1], header[2], header[3], null, le);
    }

    /** The command-chaining bit of CLA: more commands of the chain follow. */
    public boolean isChained() {
        return (header[0] & 0x10) != 0;
    }

    /** The secure-messaging bits of CLA. */
    public boolean usesSecureMessaging() {
        return (header[0] & 0x0C) != 0;
    }

    /** The short encoding when data and Le fit it, the extended one otherwise. */
    public byte[] toBytes() {
        FluentOutputStream out = new FluentOutputStream().write(header);
        // Le 256 still fits the short form as a single 00 byte.
        boolean extended = data.length > 255 || (le != null && le > SHORT_MAX);
        if (extended) {
            // The single leading 00 comes before Lc, or before Le when there is no data.
            out.write((byte) 0);
            if (data.length > 0) {
                out.write((byte) (data.length >> 8)).write((byte) data.length).write(data);
            }
            if (le != null) {
                // Le 65536 is written as 00 00 by the byte casts.
                out.write((byte) (le >> 8)).write((byte) (int) le);
            }
        } else {
            if (data.length > 0) {
                out.write((byte) data.length).write(data);
            }
            if (le != null) {
                out.write((byte) (int) le);
            }
        }
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        // Equal when the encodings match, so equals and hashCode agree.
        return other instanceof ApduCommand && Arrays.equals(toBytes(), ((ApduCommand) other).toBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
