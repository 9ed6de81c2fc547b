/*
 * Provides a labelled logger. Static helpers return a CRC32 hex checksum and write Android
 * warnings under a tag built by StringDecryptor, and each instance holds a label and a start time
 * for elapsed-time text. Nearly every method first evaluates arithmetic over the shared static
 * fields state, seedA, divisor and check. On some outcomes it looks up a class and a public
 * no-argument method by names from StringDecryptor, invokes it reflectively and stores the Integer
 * result into state or check. These four statics are the only state shared between calls, so call
 * order decides which branches later calls take, and markStart must precede appendElapsed for a
 * meaningful elapsed value.
 */
package app.codec;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

/**
 * One class serves two roles. Its static methods work without an instance, while its instance
 * methods also read label and startTime. All of them share the same four static counters.
 */
public class TraceLogger {
    /**
     * The value the branch remainders are compared with. It starts at the int default of 0,
     * because the static block assigns it only inside a branch. Methods later overwrite it with
     * reflected results or fixed numbers such as 22, 35, 56, 59 or 71.
     */
    public static int check;
    /**
     * The modulus of most branch tests, set to 2 in the static block. If it were ever 0, each %
     * that uses it would throw ArithmeticException.
     */
    public static int divisor;
    /**
     * Added to state in every expression of the form (seedA + state) * state. Static initializers
     * run in textual order, so this 1 is already in place when the static block below reads it.
     */
    public static int seedA = 1;
    /**
     * Assigned once, at the end of the static block. Because it is final, the compiler needs every
     * path through that block either to assign it or to end in a throw.
     */
    private static final String TAG;
    /**
     * The main operand of the branch tests. The static block sets it to 31, and methods replace it
     * with reflected results or constants such as 23, 53, 60, 67, 69, 73, 76, 84, 87 or 99.
     */
    public static int state;
    /**
     * Text given to the constructor. The instance methods put it in front of each line they build
     * or log.
     */
    private final String label;
    /**
     * Epoch milliseconds written by markStart. It stays 0 until then, so appendElapsed called
     * first measures from the epoch.
     */
    private long startTime;

    static {
        // The whole initializer sits in one try, so any Throwable leaves through rethrowUnchecked.
        // That includes checked exceptions rethrown from reflective calls.
        try {
            // state and divisor must hold 31 and 2 before the test below reads them.
            state = 31;
            divisor = 2;
            // The two key characters for TAG are read first, before any branch runs. They are held
            // in locals until the final assignment.
            char c = (char) (XorShift128Source.getSeed() ^ 0x1006ed95);
            char c2 = (char) (XorShift128Source.getSeed() ^ 0x1006ed20);
            int i = state;
            // With state 31, seedA 1 and divisor 2, this is 31 * 32 % 2 = 992 % 2 = 0, so the
            // branch is skipped and only TAG is assigned. More generally, n * (n + 1) is even for
            // every int n, even after overflow, so with seedA 1 and divisor 2 the remainder is
            // always 0.
            if (i * (seedA + i) % divisor != 0) {
                state = 65;
                // The class and method names both come from StringDecryptor. A null parameter-type
                // array asks getMethod for a method with no parameters. A missing class or method
                // raises ClassNotFoundException or NoSuchMethodException, which reaches the catch
                // at the bottom.
                Method method = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x948253a2),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b5)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x948253fe),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c7a),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x9482534e)), null);
                Object result;
                try {
                    // A null receiver and a null argument array call the method as static with no
                    // arguments.
                    result = method.invoke(null, null);
                } catch (InvocationTargetException e) {
                    // The cause is unwrapped, so callers see the exception the target threw rather
                    // than the reflection wrapper.
                    throw e.getCause();
                }
                // Unboxing expects an Integer result. Another type raises ClassCastException, and
                // null raises NullPointerException.
                check = (Integer) result;
                int i2 = state;
                // state was just set to 65, and 65 * 66 % 2 = 4290 % 2 = 0, so with seedA 1 and
                // divisor 2 this nested test is false too.
                if (i2 * (seedA + i2) % divisor != 0) {
                    Method method2 = Class.forName(StringDecryptor.decrypt("",
                            (char) (SeededLongSource.nextInt() ^ 0x10713c7c),
                            (char) (Xoroshiro128Source.getSeed() ^ 0x948253e0),
                            (char) (SplitMix64Source.nextInt() ^ 0x286f93b7)))
                            .getMethod(StringDecryptor.decrypt("",
                            (char) (SeededLongSource.nextInt() ^ 0x10713cc8),
                            (char) (SplitMix64Source.nextInt() ^ 0x286f931c),
                            (char) (SplitMix64Source.nextInt() ^ 0x286f93b2)), null);
                    Object result2;
                    try {
                        result2 = method2.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // The reflected value becomes the new state. It is also the base of i3 =
                    // (seedA + value) * value, which is then reduced by a second reflected value
                    // instead of by divisor.
                    int intValue = (Integer) result2;
                    state = intValue;
                    int i3 = (seedA + intValue) * intValue;
                    Method method3 = Class.forName(StringDecryptor.decryptAlt("",
                            (char) (SeededLongSource.nextInt() ^ 0x10713ca1),
                            (char) (XorShift128Source.getSeed() ^ 0x1006ed23)))
                            .getMethod(StringDecryptor.decryptAlt("",
                            (char) (XorShift128Source.getSeed() ^ 0x1006ed28),
                            (char) (SeededLongSource.nextInt() ^ 0x10713c42)), null);
                    Object result3;
                    try {
                        result3 = method3.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // If the third target returns 0, this % throws ArithmeticException. When the
                    // remainder differs from check, state and check become 12 and 63.
                    if (i3 % ((Integer) result3).intValue() != check) {
                        state = 12;
                        check = 63;
                    }
                    // On this path check ends at 5 whichever way the test above went, so the 63
                    // never survives.
                    check = 5;
                }
            }
            // TAG is decoded from the two characters gathered at the top. Reaching this line is
            // the only way the initializer completes normally.
            TAG = StringDecryptor.decryptAlt("", c, c2);
        } catch (Throwable th) {
            // A non-Error Throwable that escapes a static initializer reaches the first user of
            // the class as ExceptionInInitializerError. After that the class cannot be initialized
            // again in the same process.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Returns the fixed 1. Like the other constant getters, it is public, static and takes no
     * parameters, which is the shape the reflective lookups with getMethod(name, null) and
     * invoke(null, null) accept.
     */
    public static int getOne() {
        return 1;
    }

    /**
     * Returns the fixed 3, with the same public static no-argument shape.
     */
    public static int getThree() {
        return 3;
    }

    /**
     * Returns the fixed 0. Any caller that uses it as a modulus would get ArithmeticException.
     */
    public static int getZero() {
        return 0;
    }

    /**
     * Returns the fixed 2, which equals the value the static block gives divisor.
     */
    public static int getTwo() {
        return 2;
    }

    /**
     * Only stores the label, leaving startTime at 0. newTracer calls this and then runs one more
     * reflected method on the new object before handing it out.
     */
    public TraceLogger(String label) {
        this.label = label;
    }

    /**
     * Runs the shared state checks and ends with one StringDecryptor call. Its two key values are
     * read before any branch, and errors leave through rethrowUnchecked.
     */
    public static void setup(String text) {
        try {
            // c and i come from SeededLongSource up front, so their values do not depend on which
            // branch runs afterwards.
            char c = (char) (SeededLongSource.nextInt() ^ 0x10713c9f);
            int i = SeededLongSource.nextInt() ^ 0x10713c41;
            // i2 and i3 snapshot state and seedA. They are reused below, after state may already
            // have been replaced.
            int i2 = state;
            int i3 = seedA;
            // With seedA 1 and divisor 2 the remainder is 0, because the product of consecutive
            // ints is even, so the branch needs one of those fields to have been changed first.
            if ((i2 + i3) * i2 % divisor != 0) {
                Method method = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x948253ba),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c48)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (SeededLongSource.nextInt() ^ 0x10713cf9),
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed2f)), null);
                Object result;
                try {
                    result = method.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // The first target's result replaces state, and the second target's result then
                // replaces check.
                state = (Integer) result;
                Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93d0),
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed2f)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (SeededLongSource.nextInt() ^ 0x10713c93),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c97),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c43)), null);
                Object result2;
                try {
                    result2 = method2.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                check = (Integer) result2;
            }
            // Combines the snapshot taken on entry with the current state. For example, with state
            // 31 on entry and 5 after the branch, i4 = (31 + 1) * 5 = 160.
            int i4 = (i2 + i3) * state;
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482534f),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c19),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c40)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed05),
                    (char) (SeededLongSource.nextInt() ^ 0x10713cca),
                    (char) (0x10713c41 ^ SeededLongSource.nextInt())), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }
            // The modulus here is the reflected value, not the divisor field. A result of 0 throws
            // ArithmeticException.
            if (i4 % ((Integer) result).intValue() != check) {
                // i5 keeps the state seen on entry to this block, before it is set to 67 below.
                int i5 = state;
                Method method2 = Class.forName(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006edad),
                        (char) (XorShift128Source.getSeed() ^ 0x1006edcf),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c44)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f936e),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x9482534c)), null);
                Object result2;
                try {
                    result2 = method2.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // The test reads the current state on each access. On a mismatch, state becomes 67
                // and check takes a reflected value.
                if ((i5 + ((Integer) result2).intValue()) * state % divisor != check) {
                    state = 67;
                    Method method3 = Class.forName(StringDecryptor.decryptAlt("",
                            (char) (Xoroshiro128Source.getSeed() ^ 0x948253e4),
                            (char) (XorShift128Source.getSeed() ^ 0x1006ed22)))
                            .getMethod(StringDecryptor.decrypt("",
                            (char) (SplitMix64Source.nextInt() ^ 0x286f931b),
                            (char) (SplitMix64Source.nextInt() ^ 0x286f9374),
                            (char) (SeededLongSource.nextInt() ^ 0x10713c44)), null);
                    Object result3;
                    try {
                        result3 = method3.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    check = (Integer) result3;
                }
                // Whatever happened above, this block always ends with state 69 and check 56.
                state = 69;
                check = 56;
            }
            // Decodes with c and the low 16 bits of i, both read at the start of the method. For
            // example, an i of 0x1234ABCD becomes the char 0xABCD.
            StringDecryptor.decryptAlt("", c, (char) i);
        } catch (Throwable th) {
            // Routing through rethrowUnchecked lets checked exceptions from reflection pass
            // without a throws clause on this method.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Unlike setup, this method declares throws Throwable, so reflective failures reach the caller
     * directly and must be handled or declared there.
     */
    public static void compute(String text) throws Throwable {
        int i = state;
        // The same parity argument holds: with seedA 1 and divisor 2 the remainder is 0, and the
        // branch is skipped.
        if (i * (seedA + i) % divisor != 0) {
            // state is set to 87 before the call, and check then takes the reflected value.
            state = 87;
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed29),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f933d),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482534a)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed60),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed26)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result;
        }
        // Three key characters are read between the two branches, one each from
        // Xoroshiro128Source, XorShift128Source and SeededLongSource, and are used only in the
        // final decode.
        char c = (char) (Xoroshiro128Source.getSeed() ^ 0x94825323);
        char c2 = (char) (XorShift128Source.getSeed() ^ 0x1006edda);
        char c3 = (char) (SeededLongSource.nextInt() ^ 0x10713c44);
        int i2 = state;
        // This test compares with check instead of 0. With seedA 1 and divisor 2 the remainder is
        // 0, so the branch runs whenever check holds any nonzero value, such as 59 or 71 left by
        // another method.
        if ((seedA + i2) * i2 % divisor != check) {
            Method method = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SeededLongSource.nextInt() ^ 0x10713cd6),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b7)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed6c),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b4)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // state and check are both replaced by reflected values, in that order.
            state = (Integer) result;
            Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f937b),
                    (char) (0x1006ed26 ^ XorShift128Source.getSeed())))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed0b),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93bf)), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result2;
        }
        // Decodes a string with the three characters saved before the second branch.
        StringDecryptor.decrypt("", c, c2, c3);
    }

    /**
     * Makes one reflected call unconditionally, then runs up to two branches that reset state and
     * check, and finally decodes a string. Failures are rethrown unchecked.
     */
    public static void calibrate(String text) {
        try {
            // i holds state on entry. The test below pairs it with the reflected value where other
            // methods use seedA.
            int i = state;
            Method method = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9308),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482534b)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825318),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed26)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }
            // Computes i * (result + i) % divisor. A result of 1 gives an even product and a
            // remainder of 0. A result of 2 with i 31 gives 31 * 33 = 1023, and 1023 % 2 = 1,
            // which enters the branch.
            if (i * (((Integer) result).intValue() + i) % divisor != 0) {
                Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (SeededLongSource.nextInt() ^ 0x10713cc6),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x94825345)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93c5),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c7c),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b2)), null);
                Object result2;
                try {
                    result2 = method2.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }
                // The second target replaces state and the third replaces check, so the snapshots
                // below see both new values.
                state = (Integer) result2;
                Method method3 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x948253c0),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b1)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed74),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f937b),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c42)), null);
                Object result3;
                try {
                    result3 = method3.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }
                check = (Integer) result3;
            }
            // Snapshots of state, seedA, divisor and check are taken after the first branch, so
            // they include anything it stored.
            int i2 = state;
            int i3 = seedA;
            int i4 = divisor;
            // i5 is the usual remainder, (state + seedA) * state % divisor.
            int i5 = (i2 + i3) * i2 % i4;
            int i6 = check;
            if (i5 != i6) {
                // (i3 + i2) * i2 % i4 equals i5 because addition commutes. Whenever the outer test
                // passes, this inner one passes as well.
                if ((i3 + i2) * i2 % i4 != i6) {
                    Method method2 = Class.forName(StringDecryptor.decrypt("",
                            (char) (SplitMix64Source.nextInt() ^ 0x286f934a),
                            (char) (Xoroshiro128Source.getSeed() ^ 0x9482537e),
                            (char) (SplitMix64Source.nextInt() ^ 0x286f93b6)))
                            .getMethod(StringDecryptor.decryptAlt("",
                            (char) (SeededLongSource.nextInt() ^ 0x10713c58),
                            (char) (0x10713c42 ^ SeededLongSource.nextInt())), null);
                    Object result2;
                    try {
                        result2 = method2.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    state = (Integer) result2;
                    // check 59 and the reflected state set here are both overwritten by the steps
                    // that follow inside the outer block.
                    check = 59;
                }
                Method method2 = Class.forName(StringDecryptor.decrypt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x9482537e),
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed19),
                        (char) (0x286f93b6 ^ SplitMix64Source.nextInt())))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed21),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c44)), null);
                Object result2;
                try {
                    result2 = method2.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }
                state = (Integer) result2;
                // The outer block always ends with a reflected state and check 35.
                check = 35;
            }
            // A two-character decode closes the method, whether or not the branches ran.
            StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9395),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed20));
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Returns a new TraceLogger labelled with text, after invoking one public no-argument method
     * on it reflectively. Several state checks run around it and may replace state and check.
     * Errors are rethrown unchecked.
     */
    public static TraceLogger newTracer(String text) {
        try {
            int i = state;
            // i2 is the remainder computed from state on entry. It is compared with a reflected
            // value further down, even if state changes in between.
            int i2 = (seedA + i) * i % divisor;
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9372),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f935c),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b0)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f938c),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c65),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482534a)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            int intValue = (Integer) result;
            // This test applies (seedA + v) * v to the reflected value v rather than to state.
            if (intValue * (seedA + intValue) % divisor != 0) {
                Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (SeededLongSource.nextInt() ^ 0x10713cb7),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b3)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed6e),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x94825349)), null);
                Object result2;
                try {
                    result2 = method2.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // On that path state takes a reflected value and check is fixed at 60.
                state = (Integer) result2;
                check = 60;
            }
            Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93f9),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c49)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed56),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c41)), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }
            // When the entry remainder i2 differs from the reflected value, state takes another
            // reflected value and check becomes 11.
            if (i2 != ((Integer) result2).intValue()) {
                Method method3 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (SeededLongSource.nextInt() ^ 0x10713ce9),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c40)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed52),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b3)), null);
                Object result3;
                try {
                    result3 = method3.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }
                state = (Integer) result3;
                check = 11;
            }
            // The instance is built before the last reflective steps. An exception after this line
            // drops it, and nothing is returned.
            TraceLogger traceLogger = new TraceLogger(text);
            Method method3 = Class.forName(StringDecryptor.decrypt("",
                    (char) (SeededLongSource.nextInt() ^ 0x10713ce8),
                    (char) (SeededLongSource.nextInt() ^ 0x10713ce7),
                    (char) (0x10713c40 ^ SeededLongSource.nextInt())))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825349),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c45)), null);
            Object result3;
            try {
                result3 = method3.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }
            // i3 is a reflected value plus seedA. It is multiplied by a second reflected value and
            // reduced by divisor, then compared with check.
            int i3 = ((Integer) result3).intValue() + seedA;
            Method method4 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006edb4),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825348)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed32),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482536d),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b5)), null);
            Object result4;
            try {
                result4 = method4.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }
            if (i3 * ((Integer) result4).intValue() % divisor != check) {
                Method method5 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x94825374),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b6)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006edcd),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x94825362),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b4)), null);
                Object result5;
                try {
                    result5 = method5.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }
                // On a mismatch, state takes a reflected value and check is fixed at 23.
                state = (Integer) result5;
                check = 23;
            }
            Method method5 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f938d),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b3)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed3e),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed7d),
                    (char) (0x286f93b4 ^ SplitMix64Source.nextInt())), null);
            try {
                // Passing the new instance as receiver runs an instance method on it. getMethod
                // also finds inherited public methods. The logger is returned only if this call
                // finishes without throwing.
                method5.invoke(traceLogger, null);
                return traceLogger;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Returns the CRC32 of the bytes of text as hex. Up to three state branches run first, and
     * none of them reads text.
     */
    public static String checksum(String text) throws Throwable {
        CRC32 crc32 = new CRC32();
        int i = state;
        if ((seedA + i) * i % divisor != check) {
            // state is set to 99 before the reflected call, and check then takes its result.
            state = 99;
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed7b),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825385),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b3)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9311),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b7)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result;
        }
        int i2 = state;
        // Re-reads state because the previous branch may have changed state and check.
        if ((seedA + i2) * i2 % divisor != check) {
            Method method = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253ee),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c49)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825383),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c28),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c45)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            state = (Integer) result;
            // state comes from the reflected call, and check is fixed at 22.
            check = 22;
        }
        int i3 = state;
        if ((seedA + i3) * i3 % divisor != check) {
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825351),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c31),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482534c)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9325),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed2e)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // The last branch replaces state and then check with reflected values, in that order.
            state = (Integer) result;
            Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SeededLongSource.nextInt() ^ 0x10713c88),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed25)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (SeededLongSource.nextInt() ^ 0x10713ca2),
                    (char) (0x1006ed7b ^ XorShift128Source.getSeed()),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed27)), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result2;
        }
        // getBytes() uses the platform default charset, so the same non-ASCII text can give
        // different bytes, and so a different checksum, under a different default. A null text
        // throws NullPointerException here, after the branches have already run.
        crc32.update(text.getBytes());
        // getValue holds the 32-bit CRC in a long. The int cast keeps those bits, and toHexString
        // prints them unsigned, in lowercase, with no leading zeros. For example, "123456789"
        // gives "cbf43926", and an empty string gives a CRC of 0 and the result "0".
        return Integer.toHexString((int) crc32.getValue());
    }

    /**
     * Writes message at warning level under a decoded tag. Three identical-shaped state branches
     * run first, each comparing the remainder with check and, on a mismatch, replacing state and
     * then check with reflected values.
     */
    public static void logWarning(String message) throws Throwable {
        int i = state;
        if ((seedA + i) * i % divisor != check) {
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b0),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed91),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed23)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (SeededLongSource.nextInt() ^ 0x10713cf1),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ede5),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b4)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            state = (Integer) result;
            Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93d5),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed24)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9334),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed2e)), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result2;
        }
        // keyBase is read between the first and second branches. It later supplies the first tag
        // character.
        int keyBase = XorShift128Source.getSeed();
        int i2 = state;
        if ((seedA + i2) * i2 % divisor != check) {
            Method method = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825332),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b1)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825384),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253a3),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b3)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            state = (Integer) result;
            Method method2 = Class.forName(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482537c),
                    (char) (SeededLongSource.nextInt() ^ 0x10713cf8),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed27)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9355),
                    (char) (0x1006ed23 ^ XorShift128Source.getSeed())), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result2;
        }
        // The first tag character is fixed from the saved keyBase before the third branch runs.
        char c = (char) (keyBase ^ 0x1006edcf);
        int i3 = state;
        if ((seedA + i3) * i3 % divisor != check) {
            Method method = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006edfc),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c45)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253e8),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c46)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            state = (Integer) result;
            Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253d3),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c47)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed78),
                    (char) (0x1006ed2e ^ XorShift128Source.getSeed())), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result2;
        }
        // The tag is decoded at the moment of logging from c and a freshly read second key. The
        // message goes to Log.w unchanged.
        Log.w(StringDecryptor.decryptAlt("", c,
                (char) (XorShift128Source.getSeed() ^ 0x1006ed25)), message);
    }

    /**
     * Measures the milliseconds since markStart and builds label, a decoded separator, the elapsed
     * value and a decoded suffix. Failures are rethrown unchecked.
     */
    public void appendElapsed() {
        try {
            // The time is taken first, so the branch work below does not add to the measured span.
            // With startTime 1000 and now 1450 the value is 450. If markStart never ran, it is the
            // full epoch time, and a wall-clock step backwards can make it negative.
            long currentTimeMillis = System.currentTimeMillis() - this.startTime;
            StringDecryptor.decryptAlt("",
                    (char) (SeededLongSource.nextInt() ^ 0x10713cf4),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed21));
            StringBuilder sb = new StringBuilder().append(this.label);
            // The key for the separator is read before the branch and applied after it.
            int i = XorShift128Source.getSeed() ^ 0x1006ed9e;
            int i2 = state;
            if ((seedA + i2) * i2 % divisor != check) {
                // state is set to 53 before the reflected call, and check takes its result.
                state = 53;
                Method method = Class.forName(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed7a),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f9379),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b2)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f932f),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c40)), null);
                Object result;
                try {
                    result = method.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }
                check = (Integer) result;
            }
            // The separator between label and elapsed value is decoded with the key i saved above.
            // The elapsed long is appended in decimal.
            StringBuilder append = sb.append(StringDecryptor.decryptAlt("",
                    (char) i, (char) (SeededLongSource.nextInt() ^ 0x10713c40))).append(currentTimeMillis);
            // c and keyBase for the suffix are read before the next test, so its reflective calls
            // cannot affect which values they get.
            char c = (char) (SeededLongSource.nextInt() ^ 0x10713c88);
            int keyBase = Xoroshiro128Source.getSeed();
            int i3 = state;
            // i4 is computed without a modulus. It is reduced below by a reflected value, which
            // throws ArithmeticException if it is 0.
            int i4 = (seedA + i3) * i3;
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed3f),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c4b),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c42)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482535f),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f934e),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed23)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (Exception e) {
                throw e;
            }
            // On a mismatch, state becomes 69 and check takes a reflected value.
            if (i4 % ((Integer) result).intValue() != check) {
                state = 69;
                Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93dc),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x9482534b)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed5c),
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed7c),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c46)), null);
                Object result2;
                try {
                    result2 = method2.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } catch (Exception e) {
                    throw e;
                }
                check = (Integer) result2;
            }
            // The suffix is decoded from c, from keyBase XORed with a constant, and from one fresh
            // SeededLongSource key, then appended after the elapsed value.
            append.append(StringDecryptor.decrypt("", c,
                    (char) (keyBase ^ 0x9482535e),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c47)));
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Writes label, a decoded separator and message as one warning. A block of constant resets and
     * one reflective call precedes the write.
     */
    public void logLabelled(String message) throws Throwable {
        // Both tag keys are read before any branch. i is narrowed to its low 16 bits where it is
        // used.
        char c = (char) (SeededLongSource.nextInt() ^ 0x10713cba);
        int i = SplitMix64Source.nextInt() ^ 0x286f931f;
        int i2 = state;
        int i3 = seedA;
        int i4 = divisor;
        // With seedA 1 and divisor 2 the remainder is 0, so the whole block is skipped unless one
        // of those fields was changed.
        if ((i2 + i3) * i2 % i4 != 0) {
            int i5 = (i2 + i3) * i2 % i4;
            int i6 = check;
            // When check differs, the inner test repeats the same remainder with the operands
            // reordered, so it is true too. The reflected state and check 92 are then set, and
            // replaced by 84 and 52 straight after.
            if (i5 != i6) {
                if ((i3 + i2) * i2 % i4 != i6) {
                    Method method = Class.forName(StringDecryptor.decryptAlt("",
                            (char) (Xoroshiro128Source.getSeed() ^ 0x948253bc),
                            (char) (SplitMix64Source.nextInt() ^ 0x286f93b5)))
                            .getMethod(StringDecryptor.decryptAlt("",
                            (char) (XorShift128Source.getSeed() ^ 0x1006ed4a),
                            (char) (SeededLongSource.nextInt() ^ 0x10713c46)), null);
                    Object result;
                    try {
                        result = method.invoke(null, null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    state = (Integer) result;
                    check = 92;
                }
                state = 84;
                check = 52;
            }
            // Every entry into the outer block ends with state 23 and check 71.
            state = 23;
            check = 71;
        }
        // The tag is decoded with three keys and the message is label + decoded separator +
        // message. Java string concatenation renders a null label or message as "null".
        Log.w(StringDecryptor.decrypt("", c, (char) i,
                (char) (SeededLongSource.nextInt() ^ 0x10713c45)),
                this.label + StringDecryptor.decryptAlt("",
                (char) (SeededLongSource.nextInt() ^ 0x10713cc6),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b2)) + message);
    }

    /**
     * Records the start time used by appendElapsed. It then runs state checks and decodes a prefix
     * and suffix around the label.
     */
    public void markStart() throws Throwable {
        // The clock is read before any other work, so the state checks and reflective calls that
        // follow do not delay the recorded start.
        this.startTime = System.currentTimeMillis();
        StringDecryptor.decrypt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f9361),
                (char) (Xoroshiro128Source.getSeed() ^ 0x94825347),
                (char) (XorShift128Source.getSeed() ^ 0x1006ed21));
        StringBuilder sb = new StringBuilder();
        String labelText = this.label;
        int i = state;
        // The parity argument applies again: with seedA 1 and divisor 2 this is 0. When entered,
        // state takes a reflected value and check becomes 57.
        if (i * (seedA + i) % divisor != 0) {
            Method method = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SeededLongSource.nextInt() ^ 0x10713c24),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825349)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9313),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c44)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            state = (Integer) result;
            check = 57;
        }
        StringBuilder append = sb.append(labelText);
        // c and keyBase are taken before the branch, so the decoded suffix is independent of it.
        char c = (char) (SplitMix64Source.nextInt() ^ 0x286f9349);
        int keyBase = SplitMix64Source.nextInt();
        int i2 = state;
        int i3 = seedA;
        int i4 = divisor;
        // The outer test compares with check and the inner one with 0. The reflected calls run
        // only when both remainders are off, and the outer block always ends with state 76 and
        // check 62.
        if ((i2 + i3) * i2 % i4 != check) {
            if (i2 * (i3 + i2) % i4 != 0) {
                Method method = Class.forName(StringDecryptor.decrypt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006edc8),
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed72),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b4)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed7e),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c48)), null);
                Object result;
                try {
                    result = method.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                state = (Integer) result;
                Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x94825388),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x94825345)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (SeededLongSource.nextInt() ^ 0x10713c4e),
                        (char) (Xoroshiro128Source.getSeed() ^ 0x9482534c)), null);
                Object result2;
                try {
                    result2 = method2.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                check = (Integer) result2;
            }
            state = 76;
            check = 62;
        }
        // The suffix is decoded from c, from keyBase XORed with a constant, and from one fresh
        // SplitMix64Source key.
        append.append(StringDecryptor.decrypt("", c,
                (char) (keyBase ^ 0x286f93bd),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b7)));
    }

    /**
     * Builds label + decoded separator + text after a chain of state checks. A decode at the top
     * runs before anything else.
     */
    public void appendSuffix(String text) throws Throwable {
        StringDecryptor.decrypt("",
                (char) (XorShift128Source.getSeed() ^ 0x1006ed8f),
                (char) (Xoroshiro128Source.getSeed() ^ 0x948253e9),
                (char) (XorShift128Source.getSeed() ^ 0x1006ed23));
        StringBuilder sb = new StringBuilder();
        String labelText = this.label;
        int i = state;
        // i2 is (seedA + state) * state. It is reduced below by a reflected value instead of by
        // divisor, and a 0 there throws ArithmeticException.
        int i2 = (seedA + i) * i;
        Method method = Class.forName(StringDecryptor.decryptAlt("",
                (char) (SeededLongSource.nextInt() ^ 0x10713cf9),
                (char) (Xoroshiro128Source.getSeed() ^ 0x9482534d)))
                .getMethod(StringDecryptor.decrypt("",
                (char) (SeededLongSource.nextInt() ^ 0x10713c4f),
                (char) (SeededLongSource.nextInt() ^ 0x10713cef),
                (char) (Xoroshiro128Source.getSeed() ^ 0x94825348)), null);
        Object result;
        try {
            result = method.invoke(null, null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // On a mismatch, a reflected value becomes state, and a nested test on that value may
        // replace state and check again. The block always finishes with check 66.
        if (i2 % ((Integer) result).intValue() != check) {
            Method method2 = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253f6),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482534f)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253d2),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b1)), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            int intValue = (Integer) result2;
            state = intValue;
            // For example, with a reflected value of 4, seedA 1 and divisor 2, this gives 5 * 4 %
            // 2 = 0. The nested calls then run only if check is nonzero at this point.
            if ((seedA + intValue) * intValue % divisor != check) {
                Method method3 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (Xoroshiro128Source.getSeed() ^ 0x948253e4),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c41)))
                        .getMethod(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f9304),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b7)), null);
                Object result3;
                try {
                    result3 = method3.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                state = (Integer) result3;
                Method method4 = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93a9),
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed25)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (SeededLongSource.nextInt() ^ 0x10713c06),
                        (char) (XorShift128Source.getSeed() ^ 0x1006ed09),
                        (char) (SeededLongSource.nextInt() ^ 0x10713c46)), null);
                Object result4;
                try {
                    result4 = method4.invoke(null, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                check = (Integer) result4;
            }
            check = 66;
        }
        // The label is appended first, then the separator decoded with two keys, then the caller's
        // text.
        sb.append(labelText)
                .append(StringDecryptor.decryptAlt("",
                (char) (SeededLongSource.nextInt() ^ 0x10713cc3),
                (char) (Xoroshiro128Source.getSeed() ^ 0x9482534b))).append(text);
    }

    /**
     * Builds label + separator + text before any state test, so the text is not affected by the
     * reflected calls that follow.
     */
    public void appendLabel(String text) throws Throwable {
        StringDecryptor.decrypt("",
                (char) (Xoroshiro128Source.getSeed() ^ 0x94825385),
                (char) (Xoroshiro128Source.getSeed() ^ 0x9482537d),
                (char) (XorShift128Source.getSeed() ^ 0x1006ed22));
        new StringBuilder().append(this.label)
                .append(StringDecryptor.decryptAlt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f933f),
                (char) (Xoroshiro128Source.getSeed() ^ 0x9482534e))).append(text);
        int i = state;
        // i2 is the remainder on entry. It is compared with a reflected value rather than with
        // check.
        int i2 = (seedA + i) * i % divisor;
        Method method = Class.forName(StringDecryptor.decryptAlt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f9320),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b1)))
                .getMethod(StringDecryptor.decrypt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f93de),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b7),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b5)), null);
        Object result;
        try {
            result = method.invoke(null, null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // When they differ, state and then check take reflected values.
        if (i2 != ((Integer) result).intValue()) {
            Method method2 = Class.forName(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253fa),
                    (char) (SeededLongSource.nextInt() ^ 0x10713cb3),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed20)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed92),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x9482538b),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b4)), null);
            Object result2;
            try {
                result2 = method2.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            state = (Integer) result2;
            Method method3 = Class.forName(StringDecryptor.decrypt("",
                    (char) (Xoroshiro128Source.getSeed() ^ 0x94825318),
                    (char) (Xoroshiro128Source.getSeed() ^ 0x948253ab),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b6)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f9310),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed2f)), null);
            Object result3;
            try {
                result3 = method3.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result3;
        }
    }

    /**
     * Appends label, a separator and text after two state tests. The second test uses only
     * constants and no reflection.
     */
    public void appendTail(String text) throws Throwable {
        StringDecryptor.decrypt("",
                (char) (XorShift128Source.getSeed() ^ 0x1006ed33),
                (char) (XorShift128Source.getSeed() ^ 0x1006ed1e),
                (char) (Xoroshiro128Source.getSeed() ^ 0x9482534a));
        StringBuilder sb = new StringBuilder();
        String labelText = this.label;
        int i = state;
        // On a mismatch, state is set to 60 and check takes a reflected value.
        if ((seedA + i) * i % divisor != check) {
            state = 60;
            Method method = Class.forName(StringDecryptor.decrypt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006edbb),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed04),
                    (char) (SeededLongSource.nextInt() ^ 0x10713c47)))
                    .getMethod(StringDecryptor.decryptAlt("",
                    (char) (XorShift128Source.getSeed() ^ 0x1006eda4),
                    (char) (XorShift128Source.getSeed() ^ 0x1006ed21)), null);
            Object result;
            try {
                result = method.invoke(null, null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            check = (Integer) result;
        }
        // The label is appended before the second test, and the separator and text after it.
        StringBuilder append = sb.append(labelText);
        char c = (char) (SplitMix64Source.nextInt() ^ 0x286f93d6);
        int i2 = state;
        int i3 = seedA;
        int i4 = divisor;
        // When this remainder differs from check, state becomes 73 and check 36. With seedA 1 and
        // divisor 2, the nested test is 73 * 74 % 2 = 5402 % 2 = 0, so state and check stay 73 and
        // 36 instead of becoming 0 and 11.
        if ((i2 + i3) * i2 % i4 != check) {
            state = 73;
            check = 36;
            if (73 * (i3 + 73) % i4 != 0) {
                state = 0;
                check = 11;
            }
        }
        // The separator is decoded from c and two fresh keys, and the caller's text is appended
        // after it.
        append.append(StringDecryptor.decrypt("", c,
                (char) (SeededLongSource.nextInt() ^ 0x10713cbc),
                (char) (XorShift128Source.getSeed() ^ 0x1006ed26))).append(text);
    }

    // Rethrows any throwable without the caller having to declare it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable propagates
        // as is. The RuntimeException return type lets callers write throw rethrowUnchecked(th),
        // which tells the compiler the path ends; TAG's definite assignment in the static block
        // relies on this.
        throw (T) th;
    }
}
