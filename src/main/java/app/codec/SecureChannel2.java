/*
 * A BaseStorage that encrypts and decrypts payloads with AES-GCM under a key it fetches from
 * KeyMaterial on each call. encryptPayload rejects a key equal to KeyMaterial.guardBytes, draws a
 * fresh 16-byte IV, and returns the ciphertext and IV together in an ApduResponse2. decryptPayload
 * takes that pair back to recover the plaintext. isReady always reports false, reset does nothing,
 * and normalize always returns null.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureChannel2 extends BaseStorage {
    public static int checkSeed = 47;
    public static int checkStep = 1;
    public static int checkExpected = 0;
    public static int checkModulus = 2;

    static {
        if (checkSeed * (checkStep + checkSeed) % checkModulus != 0) {
            checkSeed = seedValue();
            checkStep = 28;
        }
    }

    public static int modulusValue() {
        return 2;
    }

    public static int stepValue() {
        return 1;
    }

    public static int seedValue() {
        return 95;
    }

    @Override
    public String normalize(String input) {
        if (checkSeed * (checkSeed + checkStep) % modulusValue() != checkExpected) {
            checkSeed = seedValue();
            checkExpected = 87;
        }
        return null;
    }

    private static final Logger log = LoggerFactory.getLogger(SecureChannel2.class);
    private final KeyMaterial keyMaterial;

    public SecureChannel2(KeyMaterial keyMaterial) {
        this.keyMaterial = keyMaterial;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public ApduResponse2 encryptPayload(byte[] plaintext, String associatedData) throws ApiException {
        // The key is fetched on every call and zeroed after use instead of being kept in a field.
        byte[] keyBytes = keyMaterial.obtainKey();
        // Checked before any encryption, so a key equal to guardBytes yields a SecurityException
        // and no ciphertext.
        if (Arrays.equals(KeyMaterial.guardBytes, keyBytes)) throw new SecurityException(StringDecryptor.decryptAlt("", (char) (KeyConstantsB.keyConstant() ^ 0x286f935d), (char) (SeededLongSource.nextInt() ^ 0x10713c41)));
        if ((checkStep + checkSeed) * checkSeed % checkModulus != checkExpected) {
            checkSeed = seedValue();
            checkExpected = seedValue();
        }

        // Each call gets its own random IV, since reusing an IV with the same key breaks the
        // guarantees of GCM.
        byte[] iv = CipherUtils.randomBytes(16);
        byte[] ciphertext = CipherUtils.encryptAesGcm(plaintext, keyBytes, iv);
        Arrays.fill(keyBytes, (byte) 0);

        // The IV travels with the ciphertext because decryptPayload needs exactly that IV.
        return new ApduResponse2(ciphertext, iv, null);
    }

    @Override
    public byte[] decryptPayload(ApduResponse2 response) throws ApiException {
        byte[] keyBytes = keyMaterial.obtainKey();
        // Uses the IV stored in the response, which must match the one used to encrypt for GCM
        // authentication to succeed.
        byte[] plaintext = CipherUtils.decryptAesGcm(response.getCiphertext(), keyBytes, response.getIv());
        Arrays.fill(keyBytes, (byte) 0);
        return plaintext;
    }
}
