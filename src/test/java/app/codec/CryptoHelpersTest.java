/*
 * Checks app/codec's helpers against fixed inputs: AES-GCM sealing and opening with tamper
 * detection, MAC truncation and comparison, TLV tag lists, ASN.1 protocol descriptors, UUID byte
 * order and ByteStore copying. Each test builds its own inputs and shares no state with the
 * others.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.util.UUID;

import org.junit.Test;

/** app/codec's crypto and TLV helpers on known inputs. */
public class CryptoHelpersTest {

    @Test
    public void aesGcmMatchesTheKnownVectorAndRejectsATamperedOne() {
        byte[] key = new byte[16];
        byte[] nonce = new byte[12];
        // Sixteen bytes in give 32 bytes out (64 hex digits), and opening them with the same key
        // and nonce gives the sixteen bytes back.
        byte[] sealed = CipherUtils.encryptAesGcm(new byte[16], key, nonce);
        assertEquals("0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf", HexUtils.toHex(sealed).toLowerCase());
        assertArrayEquals(new byte[16], CipherUtils.decryptAesGcm(sealed, key, nonce));
        // Flipping one bit must fail the check on opening, which decryptAesGcm reports as an
        // ApiException carrying DATA_STORAGE_DECRYPTION_FAILED.
        sealed[0] ^= 1;
        ApiException error = assertThrows(ApiException.class, () -> CipherUtils.decryptAesGcm(sealed, key, nonce));
        assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, error.getErrorCode());
        assertEquals(24, CipherUtils.randomBytes(24).length);
    }

    @Test
    public void macsAreCutToEightBytesAndCheckedWhole() {
        // truncateToMacLength keeps the first eight bytes, so the ninth (9) is dropped; null in
        // gives null out.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, CryptoUtils.truncateToMacLength(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}));
        assertNull(CryptoUtils.truncateToMacLength(null));
        // toFixedBytes left-pads to 32 bytes, so 0x0102 lands in the last two, at indices 30 and
        // 31.
        byte[] fixed = CryptoUtils.toFixedBytes(BigInteger.valueOf(0x0102));
        assertEquals(32, fixed.length);
        assertEquals(1, fixed[30]);
        assertEquals(2, fixed[31]);
        // Equal arrays pass silently; on a mismatch the message names the first argument as
        // calculated and the second as expected.
        CryptoUtils.verifyMac(new byte[] {1, 2}, new byte[] {1, 2});
        SeosException error = assertThrows(SeosException.class, () -> CryptoUtils.verifyMac(new byte[] {1, 2}, new byte[] {1, 3}));
        assertEquals("Invalid MAC, expected: 0103, calculated: 0102", error.getMessage());
        // AuthNonces refuses an empty first array (randomIfd) as soon as it is constructed.
        SeosException empty = assertThrows(SeosException.class, () -> new AuthNonces(new byte[0], new byte[] {1}, new byte[] {1}, new byte[] {1}));
        assertEquals("randomIfd generated during authentication is empty", empty.getMessage());
    }

    @Test
    public void tagListsReadAndWriteTheirTlvObjects() {
        // Three objects: tag 85 with two value bytes, 99 with one, 8E with four; reading and
        // writing them back gives the same bytes.
        byte[] bytes = HexUtils.toBytes("8502AABB9901068E0411223344");
        TagList tags = TagList.fromBytes(bytes);
        assertArrayEquals(bytes, tags.toBytes());
        assertArrayEquals(HexUtils.toBytes("990106"), tags.findTag(TagList.TagType.STATUS_WORD).toBytes());
        assertNull(tags.findTag(TagList.TagType.ALGORITHM_INFO));
        // toBytesWithoutMac drops the trailing 8E object and keeps 85 and 99.
        assertArrayEquals(HexUtils.toBytes("8502AABB990106"), tags.toBytesWithoutMac());
        // an unknown tag is skipped; data that ends inside an object is refused
        assertEquals(0, TagList.fromBytes(HexUtils.toBytes("0101FF")).toBytes().length);
        // 8505AA announces five value bytes but only one follows, so parsing throws.
        assertThrows(SeosException.class, () -> TagList.fromBytes(HexUtils.toBytes("8505AA")));
        assertThrows(EnumConstantNotPresentException.class, () -> TagList.TagType.fromByte((byte) 1));
    }

    @Test
    public void protocolDescriptorsAreReadFromTheirSequence() {
        // SEQUENCE { INTEGER 1, INTEGER 42, INTEGER 255 }
        ProtocolDescriptor descriptor = ProtocolDescriptor.parse(HexUtils.toBytes("300A02010102012A020200FF"));
        assertEquals(1, descriptor.getVersion());
        assertEquals("42", descriptor.getIdentifier());
        assertEquals(255, descriptor.getMaxLength());
        assertTrue(descriptor.isPresent());
        assertFalse(ProtocolDescriptor.EMPTY.isPresent());
        // The same sequence with version 2 instead of 1 is refused with INTERNAL_ERROR.
        ApiException version = assertThrows(ApiException.class, () -> ProtocolDescriptor.parse(HexUtils.toBytes("300A02010202012A020200FF")));
        assertEquals(InternalErrorCode.INTERNAL_ERROR, version.getErrorCode());
        // The sequence announces nine bytes but only two follow.
        ApiException cut = assertThrows(ApiException.class, () -> ProtocolDescriptor.parse(HexUtils.toBytes("30090201")));
        assertEquals(InternalErrorCode.INTERNAL_ERROR, cut.getErrorCode());
    }

    @Test
    public void uuidsAndStoresAreCopiedBigEndian() {
        UUID uuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f");
        // uuidToBytes writes the most significant byte first, so the hex digits come out in string
        // order.
        assertEquals("000102030405060708090A0B0C0D0E0F", HexUtils.toHex(UuidBytesKt.uuidToBytes(uuid)).toUpperCase());
        byte[] data = {1, 2};
        ByteStore store = new ByteStore(new byte[][] {{9}}, data);
        // Changing the caller's array after construction leaves copyData unchanged.
        data[0] = 5;
        assertArrayEquals(new byte[] {1, 2}, store.copyData());
        assertTrue(store.hasData() && store.hasKeys());
        assertFalse(ByteStore.createEmpty().hasData() || ByteStore.createEmpty().hasKeys());
    }
}
