/*
 * Ends the current Android process, after possibly refreshing two of its public counters. runGuard
 * checks an arithmetic condition on the three public static fields, which are state shared with
 * any caller. If the condition holds, it calls two no-argument static methods, looked up by
 * reflection from names that StringDecryptor produces, and stores their Integer results. It then
 * kills the process. baseValue only returns a constant.
 */
package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class IntegrityChecker {
    public static int guardOffset = 1;
    public static int guardSeed = 2;
    public static int guardModulus = 2;

    private IntegrityChecker() {}

    public static int baseValue() {
        return 53;
    }

    // Refreshes the guard values through reflective lookups, then always terminates the process.
    public static void runGuard() throws Throwable {
        // With the starting values, 2 * (1 + 2) % 2 gives 0, so the reflective lookups run only
        // after other code has changed these public fields.
        if (guardSeed * (guardOffset + guardSeed) % guardModulus != 0) {
            Method seedMethod = Class.forName(
                    StringDecryptor.decryptAlt("", (char) (KeyConstantsB.keyConstant() ^ 0x286f93a7), (char) (XorShift128Source.getSeed() ^ 0x1006ed26)))
                    .getMethod(StringDecryptor.decryptAlt("", (char) (KeyConstantsB.keyConstant() ^ 0x286f9358), (char) (SeededLongSource.nextInt() ^ 0x10713c43)));
            try {
                // The looked-up method must return an Integer; any other result fails the cast
                // with ClassCastException before the field changes.
                guardSeed = ((Integer) seedMethod.invoke(null)).intValue();
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the caller sees the exception that the invoked
                // method itself threw.
                throw e.getCause();
            }
            Method offsetMethod = Class.forName(
                    StringDecryptor.decrypt("", (char) (KeyConstantsB.keyConstant() ^ 0x286f931f), (char) (XorShift128Source.getSeed() ^ 0x1006ed2f), (char) (XorShift128Source.getSeed() ^ 0x1006ed22)))
                    .getMethod(StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed68), (char) (KeyConstantsB.keyConstant() ^ 0x286f9312), (char) (MaskSource.maskValue() ^ 0x9482534f)));
            try {
                guardOffset = ((Integer) offsetMethod.invoke(null)).intValue();
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        // Reached on every path that does not throw, so runGuard never returns normally.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
