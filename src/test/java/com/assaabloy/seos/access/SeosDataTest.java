/*
 * Checks the TLV encoding used for Seos data objects and the AES key wrapper. Objects written
 * through FluentOutputStream are read back one at a time by SeosInputStream until it returns null,
 * and the key is checked for its CMAC and for a padded encrypt and decrypt round trip.
 */
package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SeosDataTest {

    @Test
    public void readsTlvObjectsWithLongTagsAndLengths() throws IOException {
        byte[] value = new byte[200];
        value[199] = 9;
        // Tag DF41 takes two bytes, and a 200-byte value exceeds 127, so the length needs the long
        // form 81 C8, one length byte holding 200.
        SeosObject large = new SeosObject(new SeosTag(0xDF41), value);
        byte[] encoded = new FluentOutputStream()
                .write(new Oid(HexUtils.toBytes("2A864886F70D")).toBytes())
                .write(large.toBytes())
                .toByteArray();
        assertEquals("DF4181C8", HexUtils.toHex(Arrays.copyOfRange(large.toBytes(), 0, 4)));

        SeosInputStream in = new SeosInputStream(encoded);
        SeosObject oid = in.readObject();
        assertEquals(Oid.TAG, oid.seosTag());
        assertArrayEquals(HexUtils.toBytes("2A864886F70D"), oid.seosData());
        assertEquals(large, in.readObject());
        // Reading past the last object yields null rather than an exception.
        assertNull(in.readObject());

        // Tag 5F20 announces three value bytes but only one follows, which must raise IOException.
        assertThrows(IOException.class, () -> new SeosInputStream(HexUtils.toBytes("5F200301")).readObject());
        // writeLength(3, 2) writes the long form with two length bytes: 82, then 00 03.
        assertEquals("61820003", HexUtils.toHex(new FluentOutputStream().write((byte) 0x61).writeLength(3, 2).toByteArray()));
    }

    @Test
    public void aesKeyEncryptsWithPaddingAndComputesCmac() {
        // NIST SP 800-38B / RFC 4493, example 2
        SymmetricKeyBc key = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("2B7E151628AED2A6ABF7158809CF4F3C"));
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C", HexUtils.toHex(key.cmac(HexUtils.toBytes("6BC1BEE22E409F96E93D7E117393172A"))));

        byte[] iv = new byte[16];
        // With padding on, a 5-byte plaintext fills exactly one 16-byte block.
        byte[] cipher = key.encrypt(HexUtils.toBytes("0102030405"), iv, true);
        assertEquals(16, cipher.length);
        assertArrayEquals(HexUtils.toBytes("0102030405"), key.decrypt(cipher, iv, true));
        // Decrypting without removing padding exposes it: 80 followed by zeros to the block end, 5
        // + 1 + 10 = 16 bytes.
        assertArrayEquals(HexUtils.toBytes("0102030405" + "80" + "00".repeat(10)), key.decrypt(cipher, iv, false));
    }
}
