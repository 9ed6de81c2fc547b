/*
 * Derives a 16-byte key by hashing three 16-byte inputs with MD5: bytes decoded from a hex
 * identifier fetched through the content resolver, bytes built from two static double fields, and
 * a random seed kept in a private file. obtainKey drives the flow, calling getHexKeyBytes (which
 * calls getHexIdentifier), buildSeedBytes and readKeyFile in that order. The first time the seed
 * file is missing, readKeyFile creates a seed through generateRandomBytes and stores it with
 * writeKeyFile. Platform classes, methods and fields are looked up by reflection under names
 * produced by StringDecryptor, and the public static counters are read and rewritten by checks in
 * many methods. Failures surface either as ApiException or as the original Throwable rethrown
 * unchecked.
 */
package app.codec;

import android.content.Context;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * Supplies key material to KeyMaterial callers; obtainKey recomputes the key from its three
 * sources on every call and caches nothing.
 */
public class SecureKeyStore extends KeyMaterial {
    /**
     * Receiver for the reflective file and boolean calls, and source of the content resolver used
     * by getHexIdentifier.
     */
    private final Context context;

    private static final String decodedConstant = StringDecryptor.decryptAlt("",
            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713cf1),
            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c49)
    );

    // State values updated by the integrity checks throughout this class
    public static int stateValue = 39;
    public static int checkFactorA = 1;
    public static int checkModulus = 2;
    public static int stateCheck = 0;

    static {
        // With the initial values 39, 1 and 2 the test is 39 * 40 % 2 = 0, so the branch is
        // skipped.
        if (stateValue * (checkFactorA + stateValue) % checkModulus != 0) {
            stateValue = 68;
            stateCheck = 83;
        }
        // Dividing by zero throws ArithmeticException on the first pass, so the loop never repeats
        // and the catch always sets stateValue to 1.
        int counter = 5;
        try {
            while (true) {
                counter /= 0;
            }
        } catch (Exception parseEx) {
            stateValue = returnOne();
        }
    }

    public SecureKeyStore(Context context) {
        this.context = context;
    }

    /**
     * Constant helpers used as operands in the state checks.
     */
    public static int returnZero() {
        return 0;
    }

    public static int getStateOne() {
        return 1;
    }

    public static int returnOne() {
        return 1;
    }


    /**
     * Writes the given bytes to a file whose name and opening method are both resolved at run
     * time; readKeyFile calls it only after a FileNotFoundException.
     */
    private void writeKeyFile(byte[] key) {
        FileOutputStream sss = null;
        try {
            // With checkFactorA 1 and checkModulus 2, the left side is a product of consecutive
            // integers and so is even, giving 0; the branch therefore runs only when stateCheck is
            // nonzero.
            if ((checkFactorA + stateValue) * stateValue % checkModulus != stateCheck) {
                stateValue = returnOne();
                stateCheck = returnOne();
            }
            String fileName = StringDecryptor.decrypt("",
                    (char) (SplitMix64Source.nextInt() ^ (int) 0x286f9332),
                    (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93d4),
                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x9482534c)
            );
            // getMethod needs the exact parameter list, one decoded type followed by int, matching
            // the two arguments built below.
            Class<?> objectClassName = Class.forName(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x948253E9),
                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x948253E6),
                    (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93b6)
            ));
            Method opMethodObj = objectClassName.getMethod(StringDecryptor.decryptAlt("",
                            (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93a7),
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed26)),
                    Class.forName(StringDecryptor.decrypt("",
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed96),
                            (char) (SplitMix64Source.nextInt() ^ (int) 0x286f931f),
                            (char) (Xoroshiro128Source.getSeed() ^ (int) 0x9482534d)
                    )),
                    int.class
            );
            // The 0 is boxed to Integer here, and reflection unboxes it for the int parameter.
            Object[] passedArgsObj = new Object[]{
                    fileName,
                    0
            };
            try {
                sss = (FileOutputStream) opMethodObj.invoke(context, passedArgsObj);
            } catch (InvocationTargetException e) {
                // Unwrapping lets an IOException raised by the open call reach the IOException
                // handler rather than the generic Throwable one.
                throw e.getCause();
            }
            // The whole array is written in one call; when called from readKeyFile it holds the 16
            // bytes from generateRandomBytes.
            sss.write(key);
        } catch (IOException e) {
            // Open or write failures become ApiException with DATA_STORAGE_ENCRYPTION_FAILED; this
            // is not caught again by the handler below, since sibling catch clauses do not catch
            // each other's throws.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        } catch (Throwable th) {
            // Reflection lookup errors and anything else not an IOException are rethrown unchanged
            // but unchecked.
            throw sneakyThrow(th);
        } finally {
            // sss stays null when the open call failed, leaving nothing to close; a close error is
            // swallowed so it cannot replace the exception already in flight.
            if (sss != null) {
                try {
                    sss.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads an identifier string through the content resolver.
     * If its number of characters is odd, a prefix is prepended.
     * @return the identifier
     */
    public String getHexIdentifier() {
        try {
            if ((checkFactorA + stateValue) * stateValue % checkModulus != returnZero()) {
                stateValue = 38;
                stateCheck = 44;
            }
            // Arguments for a static method: the context's content resolver and a decoded string;
            // the method is invoked with a null receiver.
            Object[] passedArgsObj = new Object[]{
                    context.getContentResolver(),
                    StringDecryptor.decryptAlt("",
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed1c),
                            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c41)
                    )
            };
            // The lookup uses two parameter types that must match the declared signature exactly,
            // or getMethod throws NoSuchMethodException, rethrown by the outer catch.
            Method opMethodObj = Class.forName(StringDecryptor.decryptAlt(
                    "",
                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x9482539A),
                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed21)
            )).getMethod(StringDecryptor.decryptAlt("",
                            (char) (Xoroshiro128Source.getSeed() ^ (int) 0x948253ED),
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed2e)),
                    Class.forName(StringDecryptor.decrypt("",
                            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c96),
                            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713ca4),
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed23)
                    )),
                    Class.forName(StringDecryptor.decryptAlt("",
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006eded),
                            (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93b6)
                    ))
            );
            String result;
            try {
                // The return value is cast to String; a null result would throw
                // NullPointerException at the length check below.
                result = (String) opMethodObj.invoke(null, passedArgsObj);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if ((checkFactorA + stateValue) * stateValue % checkModulus != stateCheck) {
                stateValue = returnOne();
                stateCheck = returnOne();
            }
            // Odd-length text gets a decoded prefix, because getHexKeyBytes converts the string as
            // hex, which encodes one byte per two characters.
            if (result.length() % 2 != 0) {
                result = StringDecryptor.decryptAlt("",
                        (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed17),
                        (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93be)) + result;
            }
            return result;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The key is MD5 over 48 bytes, 16 each from getHexKeyBytes, buildSeedBytes and readKeyFile,
     * in that order; changing the order or any source changes the key.
     */
    @Override
    public byte[] obtainKey() {
        try {
            // Invoke a static no-argument method reflectively before deriving the key
            Method opMethod = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (KeyConstantsB.nextInt() ^ (int) 0x10713ccf),
                    (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93b5)
            )).getMethod(StringDecryptor.decrypt("",
                            (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93bd),
                            (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93a1),
                            (char) (0x286f93b5 ^ SplitMix64Source.nextInt())
                    ),
                    (Class<?>[]) null);
            try {
                // A null argument array means the method is called with no arguments, and its
                // return value is not used.
                opMethod.invoke(null, (Object[]) null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            MD5Digest digest = new MD5Digest();

            // Feed the first 16 bytes of each seed source into the digest
            byte[] key = getHexKeyBytes();
            // Each update reads exactly 16 bytes from offset 0, so each source must return at
            // least 16; all three return exactly 16.
            digest.update(key, 0, 16);

            byte[] seedBytes = buildSeedBytes();
            digest.update(seedBytes, 0, 16);

            // Seed stored in a private file
            byte[] fileBytes = readKeyFile();
            digest.update(fileBytes, 0, 16);
            if (stateValue * (getStateOne() + stateValue) % checkModulus != 0) {
                stateValue = returnOne();
                stateCheck = returnOne();
            }

            // MD5 produces 16 bytes, which exactly fill this buffer; doFinal also resets the
            // digest, which is local to this call anyway.
            byte[] output = new byte[16];
            if ((checkFactorA + stateValue) * stateValue % checkModulus != stateCheck) {
                stateValue = returnOne();
                stateCheck = 50;
            }
            digest.doFinal(output, 0);

            return output;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Reflectively invokes a boolean-returning method on the context; the result is ignored.
     */
    @Override
    public void releaseKey() {
        try {
            // The character and seed are taken before the state check and combined into the single
            // decoded argument afterwards.
            char firstChar = (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed9f);
            int seed = Xoroshiro128Source.getSeed();
            if ((stateValue + getStateOne()) * stateValue % checkModulus != stateCheck) {
                stateValue = 77;
                stateCheck = returnOne();
            }
            Object[] passedArgsObj = new Object[]{
                    StringDecryptor.decryptAlt(
                            "",
                            firstChar,
                            (char) (seed ^ (int) 0x94825344)
                    )
            };
            Class<?> objectClassName = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed1b),
                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed21)
            ));
            Method opMethodObj = objectClassName.getMethod(StringDecryptor.decryptAlt("",
                            (char) (Xoroshiro128Source.getSeed() ^ (int) 0x94825394),
                            (char) (Xoroshiro128Source.getSeed() ^ (int) 0x9482534e)),
                    Class.forName(StringDecryptor.decryptAlt("",
                            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c48),
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed21))));
            Object result;
            try {
                // Invoked on the context; the result must be a Boolean, or the cast below throws
                // ClassCastException, rethrown by the outer catch.
                result = opMethodObj.invoke(context, passedArgsObj);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((Boolean) result).booleanValue();
            // Reached only when both the call and the cast succeed.
            stateValue = 8;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }


    /**
     * Reads the 16-byte seed from a private file.
     * If the file does not exist, a new random 16-byte seed is generated and stored.
     *
     * @return seed value.
     */
    public byte[] readKeyFile() throws Throwable {
        // output is assigned on every path that reaches the close below; the FileNotFoundException
        // path returns early with its own array.
        byte[] output;
        FileInputStream stream = null;
        try {
            try {
                String fileName = StringDecryptor.decryptAlt(
                        "",
                        (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c7a),
                        (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed27)
                );
                Class<?> objectClassName = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ (int) 0x286f930D),
                        (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed20)
                ));
                Method opMethodObj = objectClassName.getMethod(StringDecryptor.decryptAlt("",
                                (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed59),
                                (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed2f)),
                        Class.forName(StringDecryptor.decrypt("",
                                (char) (SplitMix64Source.nextInt() ^ (int) 0x286f9320),
                                (char) (Xoroshiro128Source.getSeed() ^ (int) 0x948253a9),
                                (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93b5))));
                Object[] passedArgsObj = new Object[]{
                        fileName
                };
                try {
                    // If this call throws FileNotFoundException, the handler below creates and
                    // stores a new seed instead of failing.
                    stream = (FileInputStream) opMethodObj.invoke(context, passedArgsObj);
                } catch (InvocationTargetException e2) {
                    throw e2.getCause();
                }
                output = new byte[16];
                // A single read must fill all 16 bytes; a shorter file, or an end-of-stream result
                // of -1, fails with IOException and then ApiException.
                if (stream.read(output) != 16) {
                    throw new IOException(StringDecryptor.decryptAlt(
                            "",
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006edab),
                            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c40)
                    ));
                }
            } catch (FileNotFoundException ex) {
                // This handler must precede the IOException one, because FileNotFoundException is
                // a subclass and would otherwise be treated as a failure; a fresh 16-byte seed is
                // written and returned.
                output = generateRandomBytes();
                writeKeyFile(output);
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e4) {
                    }
                }
                return output;
            } catch (IOException e3) {
                // Other read failures, including the short read above, map to ApiException.
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable th) {
            // On any failure path the stream is closed before rethrowing; if the close itself
            // fails, the original Throwable is still the one rethrown.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e5) {
                    throw th;
                }
                if ((checkFactorA + stateValue) * stateValue % checkModulus != stateCheck) {
                    stateValue = returnOne();
                    stateCheck = returnOne();
                }
            }
            throw th;
        }
        try {
            // On success the stream is closed here, and a close failure is ignored because the 16
            // bytes were already read.
            stream.close();
        } catch (IOException e) {
            return output;
        }
        if (stateValue * (checkFactorA + stateValue) % checkModulus != 0) {
            stateValue = 49;
            stateCheck = returnOne();
        }
        return output;
    }

    /**
     * Returns 16 fresh bytes from SecureRandom; readKeyFile uses it for the initial seed when the
     * file is absent.
     */
    public byte[] generateRandomBytes() {
        SecureRandom rand = new SecureRandom();
        if (stateValue * (stateValue + checkFactorA) % checkModulus != 0) {
            stateValue = 44;
            stateCheck = 21;
        }
        byte[] key = new byte[16];
        if ((checkFactorA + stateValue) * stateValue % checkModulus != stateCheck) {
            stateValue = returnOne();
            stateCheck = 15;
        }
        rand.nextBytes(key);
        return key;
    }

    /**
     * Derives 16 bytes deterministically from two static double fields, so the result changes only
     * if those field values change.
     */
    public byte[] buildSeedBytes() {
        byte[] result;
        try {
            Class<?> objectClassName = Class.forName(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x9482533A),
                    (char) (SplitMix64Source.nextInt() ^ (int) 0x286f933b),
                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x9482534f)
            ));
            Field objectFieldObj = objectClassName.getDeclaredField(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed58),
                    (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c9d),
                    (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c45)
            ));
            // Both values are read with a null receiver, so both fields must be static.
            Double valueField1 = (Double) objectFieldObj.get(null);
            Class<?> objectClassName2 = Class.forName(StringDecryptor.decrypt("",
                    (char) (KeyConstantsB.nextInt() ^ (int) 0x10713cfc),
                    (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c93),
                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed26)
            ));
            Field objectFieldObj2 = objectClassName2.getDeclaredField(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed0a),
                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x94825349)
            ));
            // A null value in either field throws NullPointerException when unboxed for the XOR
            // below, which the catch turns into ApiException.
            Double valueField2 = (Double) objectFieldObj2.get(null);
            // Bitwise XOR of the two double values
            final double TWO_DOUBLES_THEMSELVES = Double.longBitsToDouble(
                    Double.doubleToRawLongBits(valueField1) ^ Double.doubleToRawLongBits(valueField2)
            );
            // The capacity is 32, but only 16 bytes are kept; each else pass writes 8 bytes of
            // valueField1 and then 8 bytes of the XOR result, moving position from 0 to 16, so the
            // else branch runs exactly once before the exit branch.
            ByteBuffer byteBuffer = ByteBuffer.allocate(32);
            while (true) {
                if (byteBuffer.position() >= 16) {
                    Class<?> objectClassName3 = Class.forName(StringDecryptor.decryptAlt("",
                            (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93e7),
                            (char) (SplitMix64Source.nextInt() ^ (int) 0x286f93b0)
                    ));
                    char luecke = (char) (KeyConstantsB.nextInt() ^ 0x10713ce8);
                    char s = (char) (KeyConstantsB.nextInt() ^ 0x10713c2c);
                    int objectParameter = XorShift128Source.getSeed();
                    if ((checkFactorA + stateValue) * stateValue % checkModulus != stateCheck) {
                        stateValue = returnOne();
                        stateCheck = returnOne();
                    }
                    String luksu = StringDecryptor.decrypt("", luecke, s, (char) (objectParameter ^ (int) 0x1006ed27));
                    Class<?> parameterTypeOne = Class.forName(StringDecryptor.decrypt("",
                            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713cc8),
                            (char) (Xoroshiro128Source.getSeed() ^ (int) 0x9482536c),
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed20)
                    ));
                    // Finds a one-argument method on the third class and invokes it on the buffer,
                    // passing a value read from a public static field of another class.
                    Method opMethodAug = objectClassName3.getMethod(luksu, parameterTypeOne);
                    Class<?> llBack = Class.forName(StringDecryptor.decryptAlt("",
                            (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed8a),
                            (char) (KeyConstantsB.nextInt() ^ (int) 0x10713c48)
                    ));
                    Object[] passedArgsAug = new Object[]{
                            llBack.getField(StringDecryptor.decrypt("",
                                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed97),
                                    (char) (Xoroshiro128Source.getSeed() ^ (int) 0x94825396),
                                    (char) (XorShift128Source.getSeed() ^ (int) 0x1006ed25))).get(null)
                    };
                    opMethodAug.invoke(byteBuffer, passedArgsAug);
                    // Copies the first 16 bytes of the backing array, which the two putDouble
                    // calls wrote before this invoke.
                    result = Arrays.copyOf(byteBuffer.array(), 16);
                    break;
                } else {
                    byteBuffer.putDouble(valueField1).putDouble(TWO_DOUBLES_THEMSELVES);
                    stateValue = returnOne();
                }
            }
            return result;
        } catch (Exception e) {
            // Any reflection, cast or unboxing failure becomes ApiException; Errors are not caught
            // here.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    /**
     * Converts the hex identifier into a 16-byte array, repeating its bytes
     * until at least 16 bytes are available.
     *
     * @return byte[] of 16 bytes.
     */
    public byte[] getHexKeyBytes() {
        String identifier = this.getHexIdentifier();
        byte[] seedBytes;
        ByteArrayOutputStream o = new ByteArrayOutputStream();


        // stateCalc1 is (1 + 1) * 1 = 2, so with checkModulus 2 the second test compares 0 with
        // stateCheck.
        int stateCalc1 = ((returnOne() + checkFactorA) * returnOne());
        if (stateValue * (checkFactorA + stateValue) % checkModulus != 0) {
            stateValue = 31;
            stateCheck = 11;
        }
        if (stateCalc1 % checkModulus != stateCheck) {
            stateValue = returnOne();
            stateCheck = 78;
        }

        // Appends the decoded identifier repeatedly until at least 16 bytes are buffered, then
        // truncates; an 8-character identifier gives 4 bytes written 4 times for exactly 16, while
        // a 20-character one gives 10 bytes written twice for 20, then cut to 16.
        while (o.size() < 16) {
            seedBytes = HexUtils.toBytes(identifier);
            o.write(seedBytes, 0, seedBytes.length);
        }
        seedBytes = Arrays.copyOf(o.toByteArray(),16);
        return seedBytes;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown as-is. Callers
        // write throw sneakyThrow(th) because the RuntimeException return type tells the compiler
        // the method never returns normally.
        throw (T) thrown;
    }
}
