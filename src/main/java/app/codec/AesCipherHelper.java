/*
 * Encrypts and decrypts byte arrays, and wraps an input stream for decryption, using a
 * javax.crypto Cipher built fresh on each call from the caller's key and initial vector. The
 * key-algorithm and transformation names come from StringDecryptor at run time. Around each cipher
 * step, the methods run integer checks whose operands come from static no-argument methods found
 * by reflection. Those checks read and rewrite the shared static fields keyState and ivState, so
 * one call can change which branches the next call takes. Failures that reach an outer catch leave
 * through rethrow unwrapped; openDecryptingStream first turns spec and cipher setup failures into
 * IOException.
 */
package app.codec;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class AesCipherHelper {
    /**
     * MODULUS and OFFSET are public and non-final, and every parity check below relies on them
     * being 2 and 1. keyState starts at 87 and ivState at the int default 0. All three cipher
     * methods may overwrite both, so their values depend on which calls ran before.
     */
    public static int MODULUS = 2, OFFSET = 1, keyState = 87, ivState;

    public static byte[] decryptBlock(byte[] data, byte[] key, byte[] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The outer try sends every Throwable to rethrow. That includes ClassNotFoundException,
        // NoSuchMethodException, a ClassCastException from an Integer cast, and an
        // ArithmeticException from a zero divisor.
        try {
            // State checks driven by integers read through reflection
            Method baseMethod = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (CharMaskSource.getMask() ^ 0x10713cb2),
                    (char) (CharMaskStore.getMask() ^ 0x94825348)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (CharMaskHolder.getMask() ^ 0x1006ed0c),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b5)), null);
            // getMethod with a null parameter-type array finds a public no-argument method. invoke
            // with a null target calls it as static; an instance method would fail with
            // NullPointerException.
            Object baseValue;
            try {
                baseValue = baseMethod.invoke(null, null);
            } catch (InvocationTargetException e) {
                // Unwrapping the InvocationTargetException lets the invoked method's own exception
                // reach rethrow. Every reflective call below repeats this pattern.
                throw e.getCause();
            }
            // The first reflected value plus OFFSET, times the second, gives the number whose
            // remainder mod MODULUS is compared with a third reflected value.
            int sum = ((Integer) baseValue).intValue() + OFFSET;
            Method factorMethod = Class.forName(StringDecryptor.decrypt("",
                    (char) (CharMaskStore.getMask() ^ 0x9482530d),
                    (char) (CharMaskProvider.getMask() ^ 0x286f9374),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b3)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (CharMaskHolder.getMask() ^ 0x1006ed6c),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b1)), null);
            Object factorValue;
            try {
                factorValue = factorMethod.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Java's % keeps the sign of the dividend, so a negative product gives -1 here rather
            // than 1.
            int remainder = sum * ((Integer) factorValue).intValue() % MODULUS;
            Method expectedMethod = Class.forName(StringDecryptor.decrypt("",
                    (char) (CharMaskProvider.getMask() ^ 0x286f93ee),
                    (char) (CharMaskSource.getMask() ^ 0x10713c6f),
                    (char) (CharMaskHolder.getMask() ^ 0x1006ed26)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (CharMaskProvider.getMask() ^ 0x286f93ba),
                    (char) (CharMaskSource.getMask() ^ 0x10713cca),
                    (char) (CharMaskStore.getMask() ^ 0x9482534b)), null);
            Object expectedValue;
            try {
                expectedValue = expectedMethod.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // On a mismatch, keyState becomes 30 and ivState takes a fourth reflected value.
            // Either way the key and vector used by the cipher are untouched.
            if (remainder != ((Integer) expectedValue).intValue()) {
                keyState = 30;
                Method resetMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed27),
                        (char) (CharMaskSource.getMask() ^ 0x10713c41)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed0c),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b6)), null);
                Object resetValue;
                try {
                    resetValue = resetMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ivState = (Integer) resetValue;
            }

            // IvParameterSpec throws NullPointerException for a null vector, and that exception
            // goes through rethrow like any other.
            IvParameterSpec vectorSpec = new IvParameterSpec(initialVector);
            // The key bytes are used as given. SecretKeySpec rejects a null or empty key with
            // IllegalArgumentException.
            SecretKeySpec keySpec = new SecretKeySpec(key, StringDecryptor.decryptAlt("",
                    (char) (CharMaskStore.getMask() ^ 0x94825351),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b1)));

            int state = keyState;
            // With keyState 87, 87 * 88 = 7656, which is even, so with OFFSET 1 and MODULUS 2 the
            // remainder is 0 and the block is skipped. The product of two consecutive ints stays
            // even even after overflow, so the block runs only if those two fields change.
            if (state * (OFFSET + state) % MODULUS != 0) {
                Method seedMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006edef),
                        (char) (CharMaskSource.getMask() ^ 0x10713cdc),
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed26)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713ce0),
                        (char) (CharMaskHolder.getMask() ^ 0x1006edb3),
                        (char) (CharMaskSource.getMask() ^ 0x10713c43)), null);
                Object seedValue;
                try {
                    seedValue = seedMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // seed is the reflected value plus OFFSET. The product with the multiplier is then
                // reduced by a third reflected value and compared with ivState.
                int seed = ((Integer) seedValue).intValue() + OFFSET;
                Method multiplierMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed5d),
                        (char) (CharMaskStore.getMask() ^ 0x9482534a)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskProvider.getMask() ^ 0x286f93c1),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b4)), null);
                Object multiplierValue;
                try {
                    multiplierValue = multiplierMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                int product = seed * ((Integer) multiplierValue).intValue();
                Method divisorMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed71),
                        (char) (CharMaskSource.getMask() ^ 0x10713c04),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b1)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713ce9),
                        (char) (CharMaskStore.getMask() ^ 0x948253bb),
                        (char) (CharMaskStore.getMask() ^ 0x94825349)), null);
                Object divisorValue;
                try {
                    divisorValue = divisorMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // A reflected divisor of 0 raises ArithmeticException here, which reaches rethrow.
                if (product % ((Integer) divisorValue).intValue() != ivState) {
                    Method keyStateMethod = Class.forName(StringDecryptor.decryptAlt("",
                            (char) (CharMaskHolder.getMask() ^ 0x1006ed07),
                            (char) (CharMaskHolder.getMask() ^ 0x1006ed25)))
                            .getMethod(StringDecryptor.decryptAlt("",
                            (char) (CharMaskSource.getMask() ^ 0x10713cef),
                            (char) (CharMaskStore.getMask() ^ 0x94825349)), null);
                    Object keyStateValue;
                    try {
                        keyStateValue = keyStateMethod.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    keyState = (Integer) keyStateValue;
                    Method ivStateMethod = Class.forName(StringDecryptor.decryptAlt("",
                            (char) (CharMaskProvider.getMask() ^ 0x286f9325),
                            (char) (CharMaskHolder.getMask() ^ 0x1006ed2e)))
                            .getMethod(StringDecryptor.decrypt("",
                            (char) (CharMaskStore.getMask() ^ 0x948253a7),
                            (char) (CharMaskHolder.getMask() ^ 0x1006ed43),
                            (char) (CharMaskStore.getMask() ^ 0x9482534f)), null);
                    Object ivStateValue;
                    try {
                        ivStateValue = ivStateMethod.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    ivState = (Integer) ivStateValue;
                }
                // Whether or not the inner branch ran, keyState ends with this call's value and
                // ivState is then fixed at 70.
                Method finalStateMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713c45),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b4)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskStore.getMask() ^ 0x9482539e),
                        (char) (CharMaskSource.getMask() ^ 0x10713c48)), null);
                Object finalStateValue;
                try {
                    finalStateValue = finalStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                keyState = (Integer) finalStateValue;
                ivState = 70;
            }

            // A new Cipher is obtained on every call, so no cipher state carries over between
            // calls. This transformation name is decoded separately from the key-algorithm name on
            // 84.
            Cipher decryptCipher = Cipher.getInstance(StringDecryptor.decryptAlt("",
                    (char) (0x10713cb2 ^ CharMaskSource.getMask()),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b2)));
            // init must precede doFinal. A key length or vector that the transformation does not
            // accept fails here and is passed on by rethrow.
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, vectorSpec);
            // doFinal processes the whole array in one step and returns the result as a new array.
            return decryptCipher.doFinal(data);
        } catch (Throwable thrown) {
            // rethrow never returns; writing throw before it tells the compiler this path ends, so
            // no return value is needed.
            throw rethrow(thrown);
        }
    }

    /**
     * Public, static and argument-free, so it has the shape the reflective lookups in this class
     * require.
     */
    public static int getZero() {
        return 0;
    }

    /**
     * Follows the same pattern as decryptBlock in ENCRYPT_MODE. It builds the vector spec, runs
     * reflective checks that may rewrite keyState and ivState, builds the key spec, and encrypts
     * data in a single doFinal.
     */
    public static byte[] encryptBlock(byte[] data, byte[] key, byte[] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        try {
            IvParameterSpec vectorSpec = new IvParameterSpec(initialVector);
            Method checkMethod = Class.forName(StringDecryptor.decrypt("",
                    (char) (CharMaskSource.getMask() ^ 0x10713cfa),
                    (char) (CharMaskProvider.getMask() ^ 0x286f937b),
                    (char) (CharMaskStore.getMask() ^ 0x9482534b)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (CharMaskProvider.getMask() ^ 0x286f9325),
                    (char) (CharMaskSource.getMask() ^ 0x10713c44)), null);
            Object checkResult;
            try {
                checkResult = checkMethod.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            int checkValue = (Integer) checkResult;
            // This has the same parity form as 89, applied to a reflected value. With OFFSET 1 and
            // MODULUS 2 the remainder is 0, so keyState 83 and ivState 88 are assigned only if
            // those fields change.
            if (checkValue * (OFFSET + checkValue) % MODULUS != 0) {
                keyState = 83;
                ivState = 88;
            }

            SecretKeySpec keySpec = new SecretKeySpec(key, StringDecryptor.decrypt("",
                    (char) (CharMaskHolder.getMask() ^ 0x1006edfd),
                    (char) (CharMaskStore.getMask() ^ 0x948253d1),
                    (char) (CharMaskSource.getMask() ^ 0x10713c43)));

            int state = keyState;
            // Same parity test as 89, on keyState. If it passes, both fields are replaced by two
            // reflected values.
            if (state * (OFFSET + state) % MODULUS != 0) {
                Method keyStateMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713cfa),
                        (char) (CharMaskSource.getMask() ^ 0x10713c2d),
                        (char) (CharMaskSource.getMask() ^ 0x10713c46)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (CharMaskProvider.getMask() ^ 0x286f936d),
                        (char) (CharMaskSource.getMask() ^ 0x10713cdd),
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed25)), null);
                Object keyStateValue;
                try {
                    keyStateValue = keyStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                keyState = (Integer) keyStateValue;
                Method ivStateMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (CharMaskStore.getMask() ^ 0x948253a2),
                        (char) (CharMaskSource.getMask() ^ 0x10713c41)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskProvider.getMask() ^ 0x286f93ab),
                        (char) (CharMaskSource.getMask() ^ 0x10713c47)), null);
                Object ivStateValue;
                try {
                    ivStateValue = ivStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ivState = (Integer) ivStateValue;
            }

            // The Cipher is obtained before the remaining checks but initialised only on 287. The
            // checks in between touch keyState and ivState, never the cipher.
            Cipher encryptCipher = Cipher.getInstance(StringDecryptor.decryptAlt("",
                    (char) (CharMaskStore.getMask() ^ 0x948253a2),
                    (char) (CharMaskStore.getMask() ^ 0x9482534d)));
            int current = keyState;
            // The operands are reversed but the parity is the same: for keyState 87, 88 * 87 =
            // 7656 and 7656 % 2 = 0. That result is compared with a reflected expected value.
            int primeCheck = (OFFSET + current) * current % MODULUS;
            Method expectedMethod = Class.forName(StringDecryptor.decrypt("",
                    (char) (CharMaskHolder.getMask() ^ 0x1006edee),
                    (char) (CharMaskSource.getMask() ^ 0x10713cd7),
                    (char) (CharMaskHolder.getMask() ^ 0x1006ed22)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (CharMaskSource.getMask() ^ 0x10713cd5),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93c6),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b6)), null);
            Object expectedValue;
            try {
                expectedValue = expectedMethod.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // A mismatch sets keyState to 42 and takes ivState from another reflected call.
            if (primeCheck != ((Integer) expectedValue).intValue()) {
                keyState = 42;
                Method resetMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713c07),
                        (char) (CharMaskSource.getMask() ^ 0x10713cf2),
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed26)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713c1f),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b6)), null);
                Object resetValue;
                try {
                    resetValue = resetMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ivState = (Integer) resetValue;
            }

            // ENCRYPT_MODE with the same key and vector objects built above. Nothing done to
            // keyState or ivState reaches the cipher.
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, vectorSpec);
            return encryptCipher.doFinal(data);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a stream that decrypts input through a Cipher in DECRYPT_MODE; no bytes are read
     * from input here. Only IOException is declared, but rethrow lets any other Throwable from the
     * reflective checks escape.
     */
    public static InputStream openDecryptingStream(InputStream input, byte[] key, byte[] initialVector) throws IOException {
        try {
            int keyCheck = keyState;
            Method checkMethod = Class.forName(StringDecryptor.decrypt("",
                    (char) (CharMaskSource.getMask() ^ 0x10713c3c),
                    (char) (CharMaskSource.getMask() ^ 0x10713cc6),
                    (char) (CharMaskHolder.getMask() ^ 0x1006ed22)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (CharMaskStore.getMask() ^ 0x94825309),
                    (char) (CharMaskStore.getMask() ^ 0x948253f6),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b6)), null);
            Object checkValue;
            try {
                checkValue = checkMethod.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Unlike 89, the second factor is keyCheck plus a reflected value, so the parity is
            // not fixed. With keyCheck 87, a value of 1 gives 87 * 88 = 7656, which is even, and
            // the block is skipped. A value of 2 gives 87 * 89 = 7743, which is odd, and the block
            // runs.
            if (keyCheck * (((Integer) checkValue).intValue() + keyCheck) % MODULUS != 0) {
                Method keyStateMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713cef),
                        (char) (CharMaskStore.getMask() ^ 0x9482534c)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713ca1),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b6)), null);
                Object keyStateValue;
                try {
                    keyStateValue = keyStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                keyState = (Integer) keyStateValue;
                Method ivStateMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006edb4),
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed24)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (CharMaskSource.getMask() ^ 0x10713cce),
                        (char) (CharMaskSource.getMask() ^ 0x10713ce2),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b2)), null);
                Object ivStateValue;
                try {
                    ivStateValue = ivStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ivState = (Integer) ivStateValue;
            }

            IvParameterSpec vectorSpec;
            SecretKeySpec keySpec;
            String algorithm;
            // Failures while building the specs or decoding the transformation name become
            // IOException carrying only the message; the original exception is not attached as the
            // cause.
            try {
                vectorSpec = new IvParameterSpec(initialVector);
                keySpec = new SecretKeySpec(key, StringDecryptor.decryptAlt("",
                        (char) (CharMaskProvider.getMask() ^ 0x286f93e9),
                        (char) (CharMaskSource.getMask() ^ 0x10713c40)));
                algorithm = StringDecryptor.decrypt("",
                        (char) (CharMaskProvider.getMask() ^ 0x286f930c),
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed4b),
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed20));
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }

            int state = keyState;
            // Same parity test as 89. If it passes, keyState comes from a reflected call and
            // ivState is set to 80.
            if (state * (OFFSET + state) % MODULUS != 0) {
                Method keyStateMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (CharMaskStore.getMask() ^ 0x9482536c),
                        (char) (CharMaskStore.getMask() ^ 0x948253ed),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b3)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskProvider.getMask() ^ 0x286f930f),
                        (char) (CharMaskSource.getMask() ^ 0x10713c43)), null);
                Object keyStateValue;
                try {
                    keyStateValue = keyStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                keyState = (Integer) keyStateValue;
                ivState = 80;
            }

            DecryptingInputStream decryptStream;
            // Cipher lookup, init and stream construction also fail as IOException with the
            // message only. The returned stream holds the initialised cipher.
            try {
                Cipher decryptCipher = Cipher.getInstance(algorithm);
                decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, vectorSpec);
                decryptStream = new DecryptingInputStream(input, decryptCipher);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }

            // The stream is already built, so the checks from here on change only the shared
            // fields, never what the caller receives.
            int current = keyState;
            // No modulus is applied here; the remainder is taken against a reflected divisor on
            // 399. With keyState 87 this is 7656, and a divisor of 33 would leave 0, since 33 *
            // 232 = 7656. A large keyState overflows int, and a negative product gives a negative
            // remainder.
            int primeCheck = (OFFSET + current) * current;
            Method divisorMethod = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (CharMaskProvider.getMask() ^ 0x286f9389),
                    (char) (CharMaskHolder.getMask() ^ 0x1006ed2e)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (CharMaskProvider.getMask() ^ 0x286f930f),
                    (char) (CharMaskProvider.getMask() ^ 0x286f93b1)), null);
            Object divisorValue;
            try {
                divisorValue = divisorMethod.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // A zero divisor raises ArithmeticException, which goes through rethrow. On a mismatch
            // with ivState, both fields are replaced by reflected values.
            if (primeCheck % ((Integer) divisorValue).intValue() != ivState) {
                Method keyStateMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed83),
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed2f)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskStore.getMask() ^ 0x94825314),
                        (char) (CharMaskProvider.getMask() ^ 0x286f93b3)), null);
                Object keyStateValue;
                try {
                    keyStateValue = keyStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                keyState = (Integer) keyStateValue;
                Method ivStateMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (CharMaskProvider.getMask() ^ 0x286f9309),
                        (char) (CharMaskProvider.getMask() ^ 0x286f9367),
                        (char) (CharMaskStore.getMask() ^ 0x94825348)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (CharMaskHolder.getMask() ^ 0x1006ed8f),
                        (char) (0x1006ed2f ^ CharMaskHolder.getMask())), null);
                Object ivStateValue;
                try {
                    ivStateValue = ivStateMethod.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ivState = (Integer) ivStateValue;
            }

            // Closing the returned stream is up to the caller.
            return decryptStream;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Public, static and argument-free, like getZero, so it fits the reflective lookup shape used
     * in this class.
     */
    public static int getThirtyThree() {
        return 33;
    }

    /**
     * Same argument-free static shape as getZero.
     */
    public static int getOne() {
        return 1;
    }

    /**
     * Same argument-free static shape as getZero.
     */
    public static int getTwo() {
        return 2;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original object is thrown unchanged. Because
        // T is inferred as unchecked at call sites, checked exceptions pass without being
        // declared, and the RuntimeException return type exists only so callers can write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
