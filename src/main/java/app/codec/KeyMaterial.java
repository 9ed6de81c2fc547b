/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a key that each subclass supplies
 * through obtainKey, and the output always has the same length as the input. encrypt and decrypt
 * pick one of three paths by length: a multiple of the 16-byte block goes straight through CBC, a
 * shorter array is xored with the encrypted zero block, and any other length uses ciphertext
 * stealing over zero-padded data. Every path goes through runCipher, which builds a fresh cipher
 * per call, maps cipher failures to ApiException and wipes the key afterwards.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class KeyMaterial {
    public static int guardValue = 91;
    public static int guardModulus = 3 - 1;
    private static final int PRIVATE_BLOCK_SIZE = 16;
    /**
     * AES block length in bytes; every length test in encrypt and decrypt is taken modulo this
     * value.
     */
    public static final int BLOCK_SIZE = PRIVATE_BLOCK_SIZE;
    public static int guardOffset = 3 - 2;
    public static int guardCheck;
    public static final byte[] guardBytes;

    static {
        int comp = computeTwo();
        if ((guardValue * (guardOffset + guardValue)) % comp != 0) {
            guardValue = 15;
            guardCheck = computeNine();
        }
        guardBytes = HexUtils.toBytes(StringDecryptor.decrypt("", (char) (SplitMix64Source.getSeed() ^ 0x286F93E7), (char) (XorShift128Source.getSeed() ^ 0x1006EDBA), (char) (XorShift128Source.getSeed() ^ 0x1006ED25)));
    }

    public static int computeNine() {
        return 9;
    }

    public static int computeTwo() {
        return 2;
    }

    public abstract void releaseKey();
    public abstract byte[] obtainKey();

    /**
     * Encrypts when enc is true and decrypts otherwise. The cipher has no padding, so data must be
     * a whole number of blocks, and with only a KeyParameter the CBC mode starts from an all-zero
     * IV.
     */
    private byte[] runCipher(byte[] data, boolean enc) {
        int check = (guardOffset + guardValue) * guardValue;
        if (check % guardModulus != guardCheck) {
            guardValue = computeNine();
            guardCheck = computeNine();
        }
        BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        // A key array is fetched on every call and zeroed in the finally block, so obtainKey must
        // return an array the caller may wipe.
        byte[] key = obtainKey();
        // the built-in key may only be used by KeyMaterialVariant
        if (Arrays.equals(guardBytes, key) && !(this instanceof KeyMaterialVariant)) {
            throw new SecurityException(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.getSeed() ^ 0x286F9301),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825345)));
        }
        cipher.init(enc, new KeyParameter(key));
        try {
            return applyCipher(cipher, data);
        } catch (InvalidCipherTextException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            // Reinitialising removes the real key from the cipher engine before returning, whether
            // the cipher succeeded or threw.
            cipher.init(true, new KeyParameter(new byte[PRIVATE_BLOCK_SIZE]));
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Sizes the buffer from getOutputSize, then trims it to the bytes that processBytes and
     * doFinal actually wrote.
     */
    private static byte[] applyCipher(BufferedBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        byte[] output = new byte[cipher.getOutputSize(data.length)];
        int dataLength = data.length;
        int comp = (guardValue * (guardOffset + guardValue));
        if (comp % guardModulus != 0) {
            guardValue = 96;
            guardCheck = computeNine();
        }
        int j = cipher.processBytes(data, 0, dataLength, output, 0);
        int k = cipher.doFinal(output, j);
        return Arrays.copyOf(output, (j + k));
    }

    // data shorter than a block has no block to steal from: it is xored with the cipher of the all-zero IV block
    private byte[] xorWithIvBlock(byte[] data) {
        // For example, 5 bytes of data give the first 5 bytes of the encrypted zero block xored
        // with the data; since encrypt and decrypt both call this, applying it twice restores the
        // input.
        byte[] keystream = runCipher(new byte[PRIVATE_BLOCK_SIZE], true);
        for (int i = 0; i < data.length; i++) {
            keystream[i] ^= data[i];
        }
        return Arrays.copyOf(keystream, data.length);
    }

    public byte[] decrypt(byte[] data) {
        byte[] result;
        // An empty array also takes this branch and comes back empty.
        if (data.length % PRIVATE_BLOCK_SIZE == 0) {
            int check = (guardOffset + guardValue) * guardValue;
            if (check % guardModulus != guardCheck) {
                guardValue = computeNine();
                guardCheck = computeNine();
            }
            result = runCipher(data, false);
            return result;
        }
        if (data.length < PRIVATE_BLOCK_SIZE) {
            return xorWithIvBlock(data);
        }
        // undo the ciphertext stealing done by encrypt
        byte[] finalBlock = Arrays.copyOfRange(data, data.length - PRIVATE_BLOCK_SIZE,
                data.length);
        // Trace for 20 bytes that encrypt laid out as C0[0..3] followed by C1: decrypting C1 alone
        // with the zero IV gives the padded last plaintext xored with C0. Its first 4 bytes are
        // therefore the tail keystream, and its last 12 are C0[4..15], because the padding was
        // zeros.
        byte[] decryptedFinalBlock = runCipher(finalBlock, false);

        byte[] tailKeystream = Arrays.copyOf(decryptedFinalBlock, (data.length % PRIVATE_BLOCK_SIZE));
        byte[] xorBlock = Arrays.copyOfRange(decryptedFinalBlock, (data.length % PRIVATE_BLOCK_SIZE),
                (decryptedFinalBlock.length));

        byte[] slice = Arrays.copyOf(data, data.length - PRIVATE_BLOCK_SIZE);

        byte[] result1 = new FluentOutputStream()
                .write(slice)
                .write(xorBlock)
                .toByteArray();

        // slice plus xorBlock rebuilds every full ciphertext block including the whole C0, so one
        // CBC decrypt returns all the full plaintext blocks.
        byte[] result2 = runCipher(result1, false);

        byte[] finalon = Arrays.copyOfRange(data, data.length - PRIVATE_BLOCK_SIZE - tailKeystream.length,
                data.length - PRIVATE_BLOCK_SIZE);

        // C0[0..3] xored with the tail keystream leaves the last 4 plaintext bytes.
        for (int i = 0; i < finalon.length; i++) {
            finalon[i] ^= tailKeystream[i];
        }

        return new FluentOutputStream()
                .write(result2)
                .write(finalon).toByteArray();

}

public byte[] encrypt(byte[] data) {
    byte[] firstEncryption, finalization;
    int newGuardCheck = (guardOffset + guardValue) * guardValue;
    if (newGuardCheck % guardModulus != guardCheck) {
        guardValue = computeNine();
        guardCheck = computeNine();
    }
    if (data.length % PRIVATE_BLOCK_SIZE == 0) {
        firstEncryption = runCipher(data, true);
        return firstEncryption;
    }
    if (data.length < PRIVATE_BLOCK_SIZE) {
        return xorWithIvBlock(data);
    }

    byte[] adjustedData;
    // Rounds the length up with zero padding; for example, 20 bytes become ((19 / 16) + 1) * 16 =
    // 32.
    adjustedData = data.length % PRIVATE_BLOCK_SIZE != 0 ? Arrays.copyOf(data,
            (((data.length - 1) / PRIVATE_BLOCK_SIZE + 1) * PRIVATE_BLOCK_SIZE))
            : data;

    firstEncryption = runCipher(adjustedData, true);
    // ciphertext stealing: the last cipher block is moved right behind the truncated block before it
    int trailingBlockIndex = data.length / PRIVATE_BLOCK_SIZE - 1;

    byte[] trailingBlock = new byte[PRIVATE_BLOCK_SIZE];

    for (int i = firstEncryption.length - PRIVATE_BLOCK_SIZE, j = 0; i < firstEncryption.length; i++, j++) {
        trailingBlock[j] = firstEncryption[i];
    }

    for (int bytePos = trailingBlockIndex * PRIVATE_BLOCK_SIZE + data.length
            % PRIVATE_BLOCK_SIZE, j = 0;
            j < PRIVATE_BLOCK_SIZE; ++j, ++bytePos) {
        firstEncryption[bytePos] = trailingBlock[j];
        trailingBlock[j] = 0;
    }

    finalization = Arrays.copyOf(firstEncryption, data.length);

    return finalization;
}
}
