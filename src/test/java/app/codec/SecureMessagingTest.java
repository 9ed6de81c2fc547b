/*
 * Checks the secure messaging channel, the authentication cryptogram helpers and the stored-key
 * cipher by recomputing each expected value with JCA MessageDigest and Cipher and with Bouncy
 * Castle's CMac. Every channel comes from channel(), which passes the same fixed nonces and key
 * materials each time. Two channels built this way therefore derive the same keys, so one can play
 * the reader while the other plays the card. The sha256, cmac and aesCbc helpers are the reference
 * computations the assertions compare against.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/** The SDK's secure messaging, its authentication cryptograms and its stored-key cipher on known inputs. */
public class SecureMessagingTest {
    /**
     * Fixed nonces. The key derivation and the MAC chaining value both take RANDOM_ICC before
     * RANDOM_IFD, so swapping them changes every expected value.
     */
    private static final byte[] RANDOM_IFD = HexUtils.toBytes("0102030405060708");
    private static final byte[] RANDOM_ICC = HexUtils.toBytes("1112131415161718");
    /**
     * Only the first eight bytes of each key material enter the channel's key derivation. The
     * whole sixteen bytes serve as the AES-128 keys of the cryptogram test.
     */
    private static final byte[] KEY_MATERIAL_3 = HexUtils.toBytes("2122232425262728292A2B2C2D2E2F20");
    private static final byte[] KEY_MATERIAL_4 = HexUtils.toBytes("3132333435363738393A3B3C3D3E3F30");
    /**
     * Header 0C CB 3F FF with no data and no expected length. These four bytes open the MAC input
     * as 0CCB3FFF, followed by 80 and zero fill to 16 bytes.
     */
    private static final ApduCommand COMMAND = new ApduCommand(0x0C, 0xCB, 0x3F, 0xFF, null, null);
    /**
     * Four bytes of data. Padded with 80 and eleven zero bytes they fill exactly one AES block,
     * which is why the cryptogram below is a single block.
     */
    private static final byte[] DATA = HexUtils.toBytes("5C02FF00");

    /**
     * Returns a new channel on each call. Identical inputs give identical keys and starting
     * counters, which the reader and card pair of the second test relies on.
     */
    private static SecureMessagingChannel channel() {
        return SecureMessagingChannel.create(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256,
                new AuthNonces(RANDOM_IFD, RANDOM_ICC, KEY_MATERIAL_3, KEY_MATERIAL_4));
    }

    /**
     * Feeds the parts to one SHA-256 digest in argument order, so the result equals the hash of
     * their concatenation.
     */
    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) digest.update(part);
        return digest.digest();
    }

    /**
     * Returns the full 16-byte AES-CMAC; the channel's MAC tag holds only its first 8 bytes.
     */
    private static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * AES-CBC with a zero IV and no padding. The input must already be a multiple of 16 bytes, so
     * callers pad or zero-fill before calling.
     */
    private static byte[] aesCbc(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    @Test
    public void aCommandIsWrappedUnderTheDerivedKeysAndItsMacCoversTheCounterHeaderAndData() throws Exception {
        SecureMessagingChannel reader = channel();
        TagList wrapped = reader.createTags(COMMAND, DATA, null);

        // keys: SHA-256 of 000000 01, the key materials' first halves, the algorithm twice, RND.ICC, RND.IFD
        byte[] keys = sha256(HexUtils.toBytes("00000001"), Arrays.copyOf(KEY_MATERIAL_3, 8), Arrays.copyOf(KEY_MATERIAL_4, 8),
                HexUtils.toBytes("0101"), RANDOM_ICC, RANDOM_IFD);
        // The 32-byte SHA-256 result is split: bytes 0 to 15 form the encryption key and bytes 16
        // to 31 the MAC key.
        byte[] encryptionKey = Arrays.copyOf(keys, 16);
        byte[] macKey = Arrays.copyOfRange(keys, 16, 32);
        byte[] cryptogram = wrapped.findTag(TagList.TagType.CRYPTOGRAM).getValue();
        // DATA plus 80 and eleven zeros is one 16-byte block, so the cryptogram must be that
        // block's CBC encryption under the derived key.
        assertArrayEquals(aesCbc(encryptionKey, HexUtils.toBytes("5C02FF00800000000000000000000000")), cryptogram);
        // Decrypting with a zero IV gives back the four data bytes alone, so this call also strips
        // the padding.
        assertArrayEquals(DATA, reader.getEncryptionKey().decrypt(cryptogram, new byte[16], true));

        // MAC: CMAC over the chaining value (RND.ICC, RND.IFD halves, counter + 1) and the padded header and objects
        byte[] macInput = HexUtils.toBytes("1112131415161718" + "0102030405060709" + "0CCB3FFF800000000000000000000000"
                + HexUtils.toHex(wrapped.toBytesWithoutMac()) + "80");
        // The chaining value is RANDOM_ICC, then RANDOM_IFD with its last byte raised by one (08
        // becomes 09), then the header padded to a block. The encoded objects and an 80 marker
        // follow. Chaining value and header take 32 bytes, and zero fill to 64 rounds the rest up
        // to four whole blocks, provided objects and marker fit in 32 bytes.
        macInput = Arrays.copyOf(macInput, 64);
        assertArrayEquals(Arrays.copyOf(cmac(macKey, macInput), 8), wrapped.findTag(TagList.TagType.MAC).getValue());
        // The expected-length object is written as tag 97 with a zero length.
        assertArrayEquals(HexUtils.toBytes("9700"), wrapped.findTag(TagList.TagType.LENGTH_EXPECTED).toBytes());
    }

    @Test
    public void theCardsMacedResponseIsCheckedWithItsStatusWord() {
        SecureMessagingChannel reader = channel();
        SecureMessagingChannel card = channel();
        TagList wrapped = reader.createTags(COMMAND, DATA, null);
        // The card channel, built from the same inputs, computes the same MAC over the header and
        // the encoded objects without the MAC.
        assertArrayEquals(wrapped.findTag(TagList.TagType.MAC).getValue(), card.secureCommand(COMMAND.getHeader(), wrapped.toBytesWithoutMac()));
        Tag status = new Tag(TagList.TagType.STATUS_WORD, StatusWord.NO_ERROR.toBytes());
        // Returns quietly when both the MAC and the status word match.
        reader.verifyResponse(new TagList(status, new Tag(TagList.TagType.MAC, card.secureResponse(status.toBytes()))), StatusWord.NO_ERROR);

        // a second exchange: a MAC that does not match, then a status word other than the one secured
        byte[] mac = card.secureResponse(status.toBytes());
        // Flipping the lowest bit of the first MAC byte must make the check fail.
        mac[0] ^= 1;
        TagList tampered = new TagList(status, new Tag(TagList.TagType.MAC, mac));
        assertThrows(SeosException.class, () -> reader.verifyResponse(tampered, StatusWord.NO_ERROR));
        TagList good = new TagList(status, new Tag(TagList.TagType.MAC, card.secureResponse(status.toBytes())));
        // This MAC is valid, so the failure comes from the plain status word differing from the
        // secured one, as the message shows.
        SeosException other = assertThrows(SeosException.class, () -> reader.verifyResponse(good, StatusWord.FILE_NOT_FOUND));
        assertEquals("Secured status word does not match plain SW, secured: 9000, plain: 6A82", other.getMessage());
    }

    @Test
    public void anAuthenticationCryptogramIsDecryptedAndCheckedAgainstTheNonces() {
        // Both key materials are used whole as the two AES-128 keys of one pair.
        SymmetricKeyPair keys = new SymmetricKeyPair(new SymmetricKeyBc(EncryptionAlgorithm.AES_128, KEY_MATERIAL_3),
                new SymmetricKeyBc(EncryptionAlgorithm.AES_128, KEY_MATERIAL_4));
        byte[] ephemeral = new byte[16];
        SeosResponse response = SeosCrypto.buildCryptogram(keys, RANDOM_IFD, RANDOM_ICC, ephemeral);
        // Wraps the response in a 7C object, the form decryptAndVerify and decryptResponse take.
        byte[] template = new SeosObject(new SeosTag(0x7C), response.toBytes()).toBytes();
        // The decrypted data is RANDOM_IFD, RANDOM_ICC and the ephemeral bytes in that order, 32
        // bytes in all.
        assertArrayEquals(HexUtils.toBytes("0102030405060708" + "1112131415161718" + "00000000000000000000000000000000"),
                SeosCrypto.decryptAndVerify(template, keys, RANDOM_IFD, RANDOM_ICC));
        // Passing RANDOM_IFD where RANDOM_ICC is expected fails the nonce comparison.
        SeosException nonce = assertThrows(SeosException.class, () -> SeosCrypto.decryptAndVerify(template, keys, RANDOM_IFD, RANDOM_IFD));
        assertEquals("Cryptogram data validation failed: ", nonce.getMessage());
        // A one-bit change in the template's last byte makes decryptResponse throw.
        template[template.length - 1] ^= 1;
        assertThrows(SeosException.class, () -> SeosCrypto.decryptResponse(template, keys));

        // a cryptogram that is right for another counter tells the counter apart from bad data
        assertThrows(InvalidCounterException.class, () -> SeosCrypto.verifyCryptogram(keys, ExpectedCryptogram.compute(keys, (short) 6).toBytes(), (short) 5, ""));
        // Eight bytes that match no counter give the general exception, not the counter one.
        assertThrows(SeosException.class, () -> SeosCrypto.verifyCryptogram(keys, new byte[8], (short) 5, ""));
        // the development-mode nonces are hidden hex: empty
        assertEquals(0, SeosCrypto.randomNonce16(true).length);
        // Without the development flag, randomNonce8 gives eight bytes.
        assertEquals(8, SeosCrypto.randomNonce8(false).length);
    }

    @Test
    public void storedKeysAreCbcEncryptedWithTheLastBlockStolen() throws Exception {
        byte[] key = KEY_MATERIAL_3;
        // obtainKey hands out a clone on each call. Whatever the cipher does to the returned array
        // therefore leaves key unchanged for the reference computations. releaseKey has nothing to
        // free.
        KeyMaterial material = new KeyMaterial() {
            @Override
            public byte[] obtainKey() {
                return key.clone();
            }

            @Override
            public void releaseKey() {
            }
        };
        // 32 bytes are two whole blocks, so nothing is stolen and the result equals plain CBC.
        byte[] blocks = HexUtils.toBytes("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
        assertArrayEquals(aesCbc(key, blocks), material.encrypt(blocks));
        // 37 bytes: two whole blocks and a last partial block of 5 bytes.
        byte[] data = Arrays.copyOf(HexUtils.toBytes("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F2021222324"), 37);
        // Reference: CBC over the data zero-filled to 48 bytes, giving cipher blocks C1, C2 and
        // C3.
        byte[] cbc = aesCbc(key, Arrays.copyOf(data, 48));
        byte[] sealed = material.encrypt(data);
        // CBC-CS1: the next-to-last block cut to the last block's length, then the last block whole
        assertArrayEquals(Arrays.copyOf(cbc, 21), Arrays.copyOf(sealed, 21));
        // The first 21 bytes are C1 and the first 5 bytes of C2, the next-to-last block cut to the
        // last block's 5 bytes. Bytes 21 to 36 are C3 whole, so the sealed output is 37 bytes, the
        // same length as the input.
        assertArrayEquals(Arrays.copyOfRange(cbc, 32, 48), Arrays.copyOfRange(sealed, 21, 37));
        assertArrayEquals(data, material.decrypt(sealed));
        assertArrayEquals(blocks, material.decrypt(material.encrypt(blocks)));
        // data shorter than a block keeps its length: xored with the cipher of the all-zero IV block
        byte[] shortData = HexUtils.toBytes("0102030405");
        byte[] shortSealed = material.encrypt(shortData);
        // With a zero IV, CBC of one zero block is the cipher of that block. Its first bytes are
        // what the short data is xored with.
        byte[] keystream = aesCbc(key, new byte[16]);
        for (int i = 0; i < shortData.length; i++) {
            assertEquals((byte) (shortData[i] ^ keystream[i]), shortSealed[i]);
        }
        assertEquals(shortData.length, shortSealed.length);
        assertArrayEquals(shortData, material.decrypt(shortSealed));
    }
}
