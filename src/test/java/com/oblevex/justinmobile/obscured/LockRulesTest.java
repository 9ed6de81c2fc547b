/*
 * Checks under Robolectric the rules the unlocking depends on. DigitalKeyCodec decodes key data
 * into tagged characteristics and encodes it back, AuditEncoder handles BER-TLV with multi-byte
 * tags and lengths, and AesCrypto is matched against a known CBC vector. ProtocolInfo and
 * DeviceIds parse lock versions and IDs, StackCoordinator reports a stack error, and
 * BlePermissionChecker gives codes on older SDK levels. PlayedLock supplies the key data and the
 * tlv, concat and bytes builders the inputs are made from.
 */
package com.oblevex.justinmobile.obscured;

import static com.oblevex.justinmobile.obscured.PlayedLock.bytes;
import static com.oblevex.justinmobile.obscured.PlayedLock.concat;
import static com.oblevex.justinmobile.obscured.PlayedLock.tlv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;

import com.oblevex.justinmobile.obscured.BleCharacteristic.CharacteristicProperty;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.RetrieveParams;
import com.oblevex.justinmobile.sdk.common.UnlockingMode;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.DigitalKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rules the unlocking rests on: the key codec, BER-TLV, AES, the lock's version and IDs, and the
 * permission codes of older Android versions.
 */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    /**
     * A one-byte tag id as the key that decodeKeys' map and getTag are looked up with. The lookups
     * here rely on ComparableBytes matching equal contents.
     */
    private static ComparableBytes id(int tag) {
        return new ComparableBytes(new byte[]{(byte) tag});
    }

    /**
     * Upper-case hex, matching how the expected strings below are written.
     */
    private static String hex(byte[] bytes) {
        return ByteUtils.INSTANCE.bytesToHex(bytes);
    }

    @Test
    public void decodesAKeyAndEncodesItBackWithoutTheReservedTags() {
        Map<ComparableBytes, BleCharacteristic> tags = DigitalKeyCodec.decodeKeys(PlayedLock.keyData());
        // Tags 0, 1 and 2 are each flagged secure.
        assertTrue(tags.get(id(0)).isSecure() && tags.get(id(1)).isSecure() && tags.get(id(2)).isSecure());
        assertArrayEquals(PlayedLock.SIGNING_KEY, tags.get(id(1)).getRawData());
        // the general purpose tag (3) holds the room tag and its attributes (mask 05)
        BleCharacteristic room = tags.get(id(5));
        // The room tag's value is plain text.
        assertEquals("ROOM-101", new String(room.getRawData()));
        // The list comparison depends on the attributes coming in this order.
        assertEquals(List.of(CharacteristicProperty.READ_WITHOUT_SECURITY, CharacteristicProperty.READABLE), room.getAttributes());
        // the audit tags are added empty, writable without security
        assertEquals(0, tags.get(id(11)).getRawData().length);
        // The audit tag 10 is writable without security.
        assertTrue(tags.get(id(10)).getAttributes().contains(CharacteristicProperty.WRITE_WITHOUT_SECURITY));

        // Encoding the decoded map gives back exactly the input, so the empty audit tags added
        // while decoding are not written out.
        assertEquals(hex(PlayedLock.keyData()), DigitalKeyCodec.encodeKeys(tags));

        // Key data with tags 0 and 2 but without tag 1, the signing key, is refused with code 402.
        JustinException noSigningKey = assertThrows(JustinException.class,
                () -> DigitalKeyCodec.decodeKeys(concat(tlv(0, PlayedLock.IDD_AND_AT), tlv(2, PlayedLock.KN))));
        assertEquals(402, noSigningKey.getCode());
        // A tag C0 that announces 5 value bytes and has none is refused with the same code.
        assertEquals(402, assertThrows(JustinException.class, () -> DigitalKeyCodec.decodeKeys(new byte[]{(byte) 0xC0, 0x05})).getCode());

        DigitalKey key = new DigitalKey("key-1", PlayedLock.keyData());
        // Standard mode adds no tag 16; office mode adds it holding the single byte 1.
        DigitalKeyCodec.INSTANCE.addOfficeModeTag(key, UnlockingMode.STANDARD_MODE);
        assertNull(key.getTag(id(16)));
        DigitalKeyCodec.INSTANCE.addOfficeModeTag(key, UnlockingMode.OFFICE_MODE);
        assertArrayEquals(new byte[]{1}, key.getTag(id(16)).getRawData());
    }

    @Test
    public void berTlvLongTagsAndLengthsRoundTrip() {
        AuditEncoder encoder = new AuditEncoder();
        byte[] value = bytes(0x7A, 300);
        // Tag 200 with 300 bytes needs a long tag and a two-octet length. Tag 40 with 200 bytes
        // needs a one-octet long-form length.
        byte[] encoded = encoder.encode(List.of(new TlvField(200L, value), new TlvField(40L, bytes(1, 200))));
        // private class, long tag 200 (1F 81 48), length 300 (82 01 2C); tag 40 (DF 28), length 200 (81 C8)
        assertEquals("DF8148" + "82012C" + "7A".repeat(300) + "DF28" + "81C8" + "01".repeat(200), hex(encoded));

        // Decoding from offset 0 with -1 as the last argument reads both fields back.
        List<TlvField> decoded = encoder.decode(encoded, 0, -1);
        assertEquals(2, decoded.size());
        assertEquals(200L, decoded.get(0).getTag());
        assertEquals(TagClass.Private, decoded.get(0).getTlvClass());
        assertArrayEquals(value, decoded.get(0).getValue());
        assertEquals(40L, decoded.get(1).getTag());
        assertEquals(200, decoded.get(1).getLength());

        // a length past the data, and more length octets than a long holds
        assertThrows(IllegalArgumentException.class, () -> encoder.decode(new byte[]{(byte) 0xC1, (byte) 0x81, (byte) 0xC8, 1}, 0, -1));
        // Length byte 0x89 announces nine length octets, one more than a long holds.
        assertThrows(IllegalArgumentException.class, () -> encoder.decode(new byte[]{(byte) 0xC1, (byte) 0x89, 1}, 0, -1));
    }

    @Test
    public void aesCbcMatchesTheNistVectorAndTheDefaultIvIsAllOnes() {
        // A known AES-128 CBC test vector: key, IV, two plaintext blocks and their expected
        // ciphertext.
        byte[] key = HexUtils2.hexToBytes("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] iv = HexUtils2.hexToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] plain = HexUtils2.hexToBytes("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51");
        byte[] cipher = AesCrypto.Companion.encrypt(plain, key, iv, AesCrypto.CipherMode.CBC, AesCrypto.Padding.NoPadding);
        assertEquals("7649ABAC8119B246CEE98E9B12E9197D5086CB9B507219EE95DB113A917678B2", hex(cipher));
        assertArrayEquals(plain, AesCrypto.Companion.decrypt(cipher, key, iv, AesCrypto.CipherMode.CBC, AesCrypto.Padding.NoPadding));
        // The default IV is sixteen FF bytes.
        assertEquals("FF".repeat(16), hex(AesCrypto.Companion.getDefaultIv()));
        // Fifteen bytes is not a whole block, so encryption with NoPadding throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> AesCrypto.Companion.encrypt(bytes(0, 15), key, iv, AesCrypto.CipherMode.CBC, AesCrypto.Padding.NoPadding));
    }

    @Test
    public void readsTheLockVersionAndItsIds() {
        // A version 1 answer gives a version and a status but no device IDs.
        ProtocolInfo v1 = new ProtocolInfo("010001", BleVersion.VERSION_BLE_1);
        assertEquals("0100", v1.getVersion());
        assertEquals("01", v1.getStatus());
        assertNull(v1.getDeviceIds());
        // Bytes after a version 1 answer are refused.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolInfo("0100010A", BleVersion.VERSION_BLE_1));

        // A version 2 answer carries the IDs as TLVs after its first three bytes: tag 0 the
        // installation ID, tag 1 the unit ID.
        ProtocolInfo v2 = new ProtocolInfo("010002" + hex(concat(tlv(0, PlayedLock.INSTALLATION_ID), tlv(1, PlayedLock.UNIT_ID))),
                BleVersion.VERSION_BLE_2);
        assertEquals("0200", v2.getVersion());
        assertEquals("0102030405060708", v2.getDeviceIds().getInstallationId());
        assertEquals("00000101", v2.getDeviceIds().getUnitId());
        // A too short answer, a body with only a tag C1, and non-hex text are each refused.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolInfo("0100", BleVersion.VERSION_BLE_2));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolInfo("010002" + "C10301FFFF", BleVersion.VERSION_BLE_2));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolInfo("010002ZZ", BleVersion.VERSION_BLE_2));

        // NFC: version 1 is the bare installation ID, version 2 has the IDs under tags 1 and 2
        assertEquals("0102030405060708", new DeviceIds(PlayedLock.INSTALLATION_ID, NfcBleVersion.VERSION_NFC_1).getInstallationId());
        DeviceIds nfc2 = new DeviceIds(concat(tlv(1, PlayedLock.INSTALLATION_ID), tlv(2, PlayedLock.UNIT_ID)), NfcBleVersion.VERSION_NFC_2);
        assertEquals("0102030405060708/00000101", nfc2.getInstallationId() + "/" + nfc2.getUnitId());
        // Four bytes are refused as a version 1 installation ID.
        assertThrows(IllegalArgumentException.class, () -> new DeviceIds(bytes(1, 4), NfcBleVersion.VERSION_NFC_1));
    }

    @Test
    public void aStackErrorIsReportedWithItsCodeEvenWhenTheKeysAuditHoldsAVerdict() {
        List<String> outcome = new ArrayList<>();
        // Records which callback the coordinator calls, and with what code.
        ProcessCallback callback = new ProcessCallback() {
            public void onFailure(JustinException ex, DigitalKey key) { outcome.add("failure " + ex.getCode()); }
            public void onSuccess(AuditTrail audit) { outcome.add("success " + audit.toAuditRecord().getResultCode()); }
            public DigitalKey retrieveDigitalKey(RetrieveParams params) { return null; }
        };
        // The coordinator runs against the BLE service as Robolectric builds it.
        StackCoordinator coordinator = new StackCoordinator(RuntimeEnvironment.getApplication(),
                Robolectric.setupService(JustinBleService.class), callback, new ConnectionFlags());
        DigitalKey key = new DigitalKey("key-1", PlayedLock.keyData());
        // the audit as a lock writes it (result 1, accepted), then the stack fails with 413
        key.getTag(id(11)).setRawData(new byte[]{1, 0});
        coordinator.setDigitalKey(key);
        coordinator.setErrorCode(413);
        // With an error code set, sendResult calls onFailure with that code and not onSuccess,
        // even though the audit tag holds a result.
        coordinator.sendResult();
        assertEquals(List.of("failure 413"), outcome);
    }

    @Test
    public void olderAndroidVersionsAskForLocationAndTheOldBluetoothPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        BlePermissionChecker checker = new BlePermissionChecker(app);
        // SDK_INT is changed through reflection and restored in finally, so later tests see the
        // real level.
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
            // At Q with no permissions granted the checker answers 504.
            assertEquals(504, checker.checkPermissions().getCode());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            // At P it answers 501 while coarse location is missing, then 404 while the old
            // Bluetooth permissions are missing. The grants accumulate, so the order of these
            // steps matters.
            assertEquals(501, checker.checkPermissions().getCode());
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            assertEquals(404, checker.checkPermissions().getCode());
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
            // With location and both Bluetooth permissions granted it returns null, meaning no
            // error.
            assertNull(checker.checkPermissions());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
