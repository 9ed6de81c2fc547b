/*
 * Extends CipherInputStream so that data read through it passes through the given Cipher, and
 * overrides only available(). That method reports the wrapped stream's own count from
 * in.available(), not the bytes already decrypted and buffered. Around that call it may look up
 * static no-argument methods by names that Decrypter builds at run time, invoke them and store
 * their int results in the shared public counters. Any throwable from these steps or from the
 * wrapped stream leaves the method unchanged through sneakyThrow.
 */
package app.codec;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class DecryptingInputStream extends CipherInputStream
{
    /** Modular state holders for fake control flow. */
    public static int obfuscationIntegerA = 25, obfuscationIntegerB = 1,
            obfuscationIntegerC = 2, obfuscationIntegerD = 0;
    public static int fiftyValue()
    {
        return 50;
    }

    public DecryptingInputStream(InputStream stream, Cipher cipher)
    {
        super(stream, cipher);
    }

    @Override
    public int available() throws IOException {
        try {
            // With the starting values 25, 1, 2, 0 this is (26*25)%2 = 0, which equals D, so no
            // reflective call happens until other code changes the public counters.
            if (((obfuscationIntegerA + obfuscationIntegerB) * obfuscationIntegerA % obfuscationIntegerC) != obfuscationIntegerD) {
                // A null parameter-type array selects a method with no parameters; invoke(null,
                // null) then calls it as a static method, and the int cast requires it to return
                // an Integer.
                Method m = Class.forName(Decrypter.getString("",
                        (char) (XorShift128Source.keySeed() ^ 0x1006ed2d),
                        (char) (SplitMix64Source.keySeed() ^ 0x286f93dd),
                        (char) (SeededLongSource.keySeed() ^ 0x10713c43)))
                        .getMethod(Decrypter.getString("",
                                (char) (SplitMix64Source.keySeed() ^ 0x286f93df),
                                (char) (SplitMix64Source.keySeed() ^ 0x286f9343),
                                (char) (SplitMix64Source.keySeed() ^ 0x286f93b6)), null);
                try {
                    obfuscationIntegerA = ((int) (m.invoke(null, null)));
                } catch (InvocationTargetException ite) {
                    // Unwraps the reflection wrapper so the caller sees the invoked method's own
                    // exception.
                    throw ite.getCause();
                } catch (Exception e) {
                    throw e;
                }

                obfuscationIntegerD = (50 - 34);
                if (((obfuscationIntegerA * (obfuscationIntegerB + obfuscationIntegerA)) % obfuscationIntegerC) != 0) {
                    Method m2 = Class.forName(Decrypter.getStringTwoKeys("",
                            (char) (SeededLongSource.keySeed() ^ 0x10713c85),
                            (char) (SeededLongSource.keySeed() ^ 0x10713c42)))
                            .getMethod(Decrypter.getStringTwoKeys("",
                                    (char) (XorShift128Source.keySeed() ^ 0x1006edd6),
                                    (char) (SplitMix64Source.keySeed() ^ 0x286f93b1)), null);
                    try {
                        obfuscationIntegerA = ((int) (m2.invoke(null, null)));
                    } catch (InvocationTargetException ite) {
                        throw ite.getCause();
                    }
                    obfuscationIntegerD = (50 - 1 - 14);
                }
            }
            // The value returned is read here, before the second guarded block, so that block can
            // only change counters or throw.
            int available = this.in.available();
            if ((((obfuscationIntegerA + obfuscationIntegerB) * obfuscationIntegerA) % obfuscationIntegerC) != obfuscationIntegerD) {
                obfuscationIntegerA = (5 + 50 + 10);
                Method m = Class.forName(Decrypter.getStringTwoKeys("",
                        (char) (Xoroshiro128Source.keySeed() ^ 0x94825324),
                        (char) (XorShift128Source.keySeed() ^ 0x1006ed24)))
                        .getMethod(Decrypter.getStringTwoKeys("",
                                (char) (Xoroshiro128Source.keySeed() ^ 0x94825374),
                                (char) (XorShift128Source.keySeed() ^ 0x1006ed25)), null);
                try {
                    obfuscationIntegerD = ((int) (m.invoke(null, null)));
                } catch (InvocationTargetException ite) {
                    throw ite.getCause();
                } catch (Exception e) {
                    throw e;
                }
            }
            return available;
        } catch (Throwable undeclared) {
            // Catches everything, including IOException from the wrapped stream and reflection
            // failures such as ClassNotFoundException, and passes it on as it is.
            throw sneakyThrow(undeclared);
        }
    }

    /** Rethrows any throwable without having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable, checked or not, is
        // thrown unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...), and this method never returns.
        throw (T) thrown;
    }
}
