/*
 * Holds fixed one-byte arrays, each wrapping a small code value. They can be reached through
 * public static fields or through getters on the single INSTANCE. The fields and getters return
 * the same array objects, so a write into one array changes what every other caller reads.
 */
package com.oblevex.justinmobile.obscured;

public final class CharacteristicCodes {

    /**
     * The private constructor makes this the only instance. It carries no state of its own, only
     * the getters.
     */
    public static final CharacteristicCodes INSTANCE = new CharacteristicCodes();

    private static final byte[] CODE_0 = {(byte) 0};
    private static final byte[] CODE_1 = {(byte) 1};
    private static final byte[] CODE_2 = {(byte) 2};
    private static final byte[] CODE_3 = {(byte) 3};
    private static final byte[] CODE_10 = {(byte) 10};
    private static final byte[] CODE_11 = {(byte) 11};
    private static final byte[] CODE_16 = {(byte) 16};

    /**
     * The same arrays as static fields, read as CharacteristicCodes.codeN.
     */
    public static final byte[] code0 = CODE_0;
    public static final byte[] code1 = CODE_1;
    public static final byte[] code2 = CODE_2;
    public static final byte[] code3 = CODE_3;
    public static final byte[] code10 = CODE_10;
    public static final byte[] code11 = CODE_11;
    public static final byte[] code16 = CODE_16;

    private CharacteristicCodes() {
    }

    public final byte[] getCode16() {
        return CODE_16;
    }

    public final byte[] getCode3() {
        return CODE_3;
    }

    public final byte[] getCode2() {
        return CODE_2;
    }

    public final byte[] getCode1() {
        return CODE_1;
    }

    public final byte[] getCode11() {
        return CODE_11;
    }

    public final byte[] getCode0() {
        return CODE_0;
    }

    public final byte[] getCode10() {
        return CODE_10;
    }
}
