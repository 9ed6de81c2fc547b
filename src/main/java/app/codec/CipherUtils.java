/*
 * Provides AES-GCM encryption and decryption with a 128-bit tag over in-memory byte arrays, plus
 * random byte generation. Encryption writes through a cipher output stream, and decryption reads
 * through a cipher input stream in 16-byte chunks. Stream failures surface as ApiException with
 * the storage encryption or decryption error code. The public static counters are shared mutable
 * state: both cipher methods check and may rewrite them, and randomBytes assigns them.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class CipherUtils {
    private CipherUtils() {
    }

    /**
     * Returns the ciphertext with the 16-byte tag appended. The same key and nonce must be given
     * to decryptAesGcm, and a nonce must not be reused with the same key under GCM.
     */
    public static byte[] encryptAesGcm(byte[] content, byte[] key, byte[] nonce) {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        AEADParameters params = new AEADParameters(new KeyParameter(key), 128, nonce);
        cipher.init(true, params);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream out = new CipherOutputStream(outputStream, cipher);
        try {
            out.write(content);
            // Closing the cipher stream is what finishes GCM and emits the tag. Reading
            // outputStream before this would return data without the tag.
            out.close();
            outputStream.close();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }

        // Opaque guard on the static counters
        if (CipherUtils.guardBase * (guardBase + CipherUtils.getGuardOne()) % guardModulus != CipherUtils.guardTarget) {
            CipherUtils.guardBase = CipherUtils.getGuardTwo();
            CipherUtils.guardTarget = 88;
        }

        return outputStream.toByteArray();
    }

    public static byte[] randomBytes(int length) {
        // Control flow runs through two deliberately thrown exceptions before the bytes are generated
        try {
            // Throwing null raises a NullPointerException, which lands in the catch below.
            throw null;
        } catch (Exception e) {
            guardBase = 35;
            try {
                while (true) {
                    // A negative array size throws NegativeArraySizeException on the first pass,
                    // so the loop body runs only once.
                    int[] array = new int[-1];
                }
            } catch (Exception e1) {
                guardBase = 43;
                // A negative length throws from inside the catch block and propagates to the
                // caller, leaving guardBase at 43.
                byte[] data = new byte[length];
                new SecureRandom().nextBytes(data);
                return data;
            }
        }
    }

    /**
     * Expects ciphertext plus tag, as produced by encryptAesGcm. A tag mismatch surfaces as an
     * IOException while reading, which is rethrown as ApiException with the decryption error code.
     */
    public static byte[] decryptAesGcm(byte[] data, byte[] key, byte[] nonce) {

        // Opaque guard on the static counters
        if (guardBase * (guardBase + guardStep) % guardModulus != guardTarget) {
            guardBase = CipherUtils.getGuardTwo();
            CipherUtils.guardTarget = 54;
        }

        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());

        AEADParameters params = new AEADParameters(new KeyParameter(key), 128, nonce);
        cipher.init(false, params);

        ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
        CipherInputStream cipherCipherInputStream = new CipherInputStream(dataStream, cipher);

        try {
            return readFully(cipherCipherInputStream);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }


    /**
     * Reads until read returns -1. A zero-length read writes nothing and simply loops again.
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[16];
        int n;
        while ((n = inputStream.read(chunk)) > -1) {
            dataStream.write(chunk, 0, n);
        }
        inputStream.close();
        dataStream.close();
        return dataStream.toByteArray();
    }

    /**
     * Public and mutable. randomBytes sets it to 35 and then 43, and the cipher checks may set it
     * to 2.
     */
    public static int guardBase = 72;

    public static int guardModulus = 2;

    public static int guardTarget = 0;

    public static int guardStep = 1;

    public static int getGuardTwo() {
        return 2;
    }

    public static int getGuardOne() {
        return 1;
    }

    public static int getGuardZero() {
        return 0;
    }
}
