/*
 * Builds DER ECDSA signatures by hand and checks that BleHandler pulls r and s out of them as
 * 32-byte lowercase hex strings.
 */
package com.miviza.okdrksdk.helper;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class BleHandlerTest {
    private static byte[] bytes(int count, int value) {
        byte[] bytes = new byte[count];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** A DER ECDSA signature: SEQUENCE { INTEGER r, INTEGER s }, its length in short or long form. */
    private static byte[] signature(boolean longLength, byte[] r, byte[] s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The SEQUENCE length counts two tag-and-length pairs plus both integers: 4 + 32 + 32 = 68
        // for the short-form case and 4 + 33 + 33 = 70 for the padded one.
        out.write(0x30);
        if (longLength) out.write(0x81);
        out.write(4 + r.length + s.length);
        out.write(0x02);
        out.write(r.length);
        out.writeBytes(r);
        out.write(0x02);
        out.write(s.length);
        out.writeBytes(s);
        return out.toByteArray();
    }

    @Test
    public void extractsRAndSFromShortAndLongFormSignatures() throws Exception {
        byte[] r = bytes(32, 0xaa);
        // A leading 01 has its high bit clear, so r needs no sign byte and stays at 32 bytes.
        r[0] = 0x01;
        byte[] shortForm = signature(false, r, bytes(32, 0x11));
        assertEquals("01" + "aa".repeat(31), BleHandler.extractR(shortForm));
        assertEquals("11".repeat(32), BleHandler.extractS(shortForm));

        // DER puts 00 before an integer whose first byte has its high bit set, as 80 and ff do;
        // the expected hex drops that byte, leaving 64 characters.
        byte[] padded = bytes(33, 0x01);
        padded[0] = 0x00;
        padded[1] = (byte) 0x80;
        byte[] paddedS = bytes(33, 0xff);
        paddedS[0] = 0x00;
        byte[] longForm = signature(true, padded, paddedS);
        assertEquals("80" + "01".repeat(31), BleHandler.extractR(longForm));
        assertEquals("ff".repeat(32), BleHandler.extractS(longForm));
    }
}
