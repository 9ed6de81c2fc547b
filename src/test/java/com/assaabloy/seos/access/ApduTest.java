/*
 * Round-trips ISO 7816-4 command APDUs between hex, bytes and ApduCommand objects, covering the
 * short and extended length forms, rejection of inconsistent lengths, class and instruction flags,
 * and response status words. Each parsed command must encode back to exactly the bytes it came
 * from.
 */
package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.util.Arrays;

import org.junit.Test;

public class ApduTest {

    @Test
    public void parsesEachIsoCaseAndEncodesItBack() {
        // The layout is CLA INS P1 P2, then an optional Lc and data, then an optional Le; a zero
        // Le means the maximum, 256 in short form and 65536 in extended form, where a 00 byte
        // precedes the two-byte Le.
        String[] apdus = {
                "00A40400",                                    // case 1
                "00B0000010",                                  // case 2, Le 16
                "00B0000000",                                  // case 2, Le 00 = 256
                "00DA0102030A0B0C",                            // case 3
                "00A4040006F0534F53010200",                  // case 4, Le 256
                "00B00000000101",                              // case 2 extended, Le 257
                "00B00000000000",                              // case 2 extended, Le 0000 = 65536
        };
        for (String hex : apdus) {
            assertEquals(hex, HexUtils.toHex(ApduCommand.parseHexString(hex).toBytes()));
        }
        // Here Lc is 06, so the six bytes after it are the data and the final 00 is Le.
        ApduCommand case4 = ApduCommand.parseHexString("00A4040006F0534F53010200");
        assertArrayEquals(HexUtils.toBytes("F0534F530102"), case4.getData());
        assertArrayEquals(HexUtils.toBytes("00A40400"), case4.getHeader());
    }

    @Test
    public void longDataTakesTheExtendedEncoding() {
        // 300 bytes exceed the 255 a one-byte Lc can hold, so the encoder must switch to the
        // extended form; the non-zero last byte makes any truncation of the data visible.
        byte[] data = new byte[300];
        data[299] = 7;
        ApduCommand command = new ApduCommand(0x80, 0xD6, 0, 0, data, 1000);
        byte[] encoded = command.toBytes();
        // Header 4, extended Lc 3 (00 01 2C for 300), data 300, and a two-byte Le for 1000 (03
        // E8), total 309.
        assertEquals(4 + 3 + 300 + 2, encoded.length);
        assertEquals("80D6000000012C", HexUtils.toHex(Arrays.copyOf(encoded, 7)));
        // Parsing the encoded bytes must give back an equal command, so ApduCommand equality has
        // to cover the data and Le.
        assertEquals(command, ApduCommand.parse(encoded));
    }

    @Test
    public void rejectsApdusWhoseLengthsDoNotAddUp() {
        // In order: shorter than a header; Lc 3 with only two data bytes; extended Lc 3 with only
        // two data bytes; and two bytes after the header, which fit neither a one-byte Le nor a
        // three-byte extended Le.
        for (String hex : new String[] {"00A404", "00DA010203AABB", "00DA0102000003AABB", "00B000000000"}) {
            assertThrows(IllegalArgumentException.class, () -> ApduCommand.parseHexString(hex));
        }
    }

    @Test
    public void classAndInstructionBitsTellSelectChainingAndSecureMessaging() {
        // Select by AID is INS A4 with P1 04; the same instruction with P1 00 does not count.
        assertTrue(SeosApduFactory.selectAidCommand(HexUtils.toBytes("F0534F5301")).isSelectAid());
        assertFalse(ApduCommand.parseHexString("00A40000").isSelectAid());
        // In the class byte, 0x10 is the command-chaining bit and 0x0C the secure-messaging bits,
        // so each test byte sets one flag and clears the other.
        assertTrue(ApduCommand.parseHexString("10DA0102").isChained());
        assertFalse(ApduCommand.parseHexString("0CDA0102").isChained());
        assertTrue(ApduCommand.parseHexString("0CDA0102").usesSecureMessaging());
        assertFalse(ApduCommand.parseHexString("10DA0102").usesSecureMessaging());
    }

    @Test
    public void statusWordsAreReadFromTheEndOfAResponse() {
        // The last two bytes are the status word and everything before them is data.
        ApduResult ok = new ApduResult(HexUtils.toBytes("01029000"));
        assertEquals(StatusWord.NO_ERROR, ok.status());
        assertArrayEquals(new byte[] {1, 2}, ok.data());
        assertTrue(ok.isValidStatus());
        assertFalse(ok.isMoreDataStatus());

        // 61xx counts as a valid status and calls for a GET RESPONSE whose Le is the second status
        // byte, here 10.
        ApduResult more = new ApduResult(HexUtils.toBytes("6110"));
        assertTrue(more.isMoreDataStatus());
        assertTrue(more.isValidStatus());
        assertEquals("00C0000010", HexUtils.toHex(SeosApduFactory.getResponseCommand(more.status()).toBytes()));
        assertEquals("00C0000000", HexUtils.toHex(SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING).toBytes()));

        ApduResult notFound = new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        assertFalse(notFound.isValidStatus());
        assertEquals("6A82", notFound.status().toHexString());
        assertEquals(StatusWord.FILE_NOT_FOUND, StatusWord.parse(HexUtils.toBytes("6A82")));
        // Equality compares both status bytes, so 6A82 and 6A83 differ.
        assertFalse(StatusWord.FILE_NOT_FOUND.equals(StatusWord.parse(HexUtils.toBytes("6A83"))));
        // A single byte cannot hold a status word, so the constructor refuses it.
        assertThrows(IllegalArgumentException.class, () -> new ApduResult(new byte[] {(byte) 0x90}));
    }
}
