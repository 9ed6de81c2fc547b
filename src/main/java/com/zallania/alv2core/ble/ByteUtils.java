package com.zallania.alv2core.ble;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers of the service and the key store: big-endian unsigned fields, hex for the log,
 * random bytes, AES-CBC and NUL-ended strings.
 */
public class ByteUtils {
    private static final SecureRandom random = new SecureRandom();

    public static int unsignedByte(byte b) {
        return b & 0xff;
    }

    /** The n bytes at off as a big-endian number. */
    public static int readUnsigned(byte[] b, int off, int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            // Each byte shifts the total left by 8; for example, 01 02 with n 2 gives 258. With n
            // 4, a set top bit makes the int negative, and for n above 4 the high bytes drop out.
            value = value << 8 | (b[off + i] & 0xff);
        }
        return value;
    }

    /** Writes value into the n bytes at off, big-endian. */
    public static void writeUnsigned(byte[] b, int off, int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            // The low 8 bits go into the last byte first; 258 with n 2 writes 01 02. Bits above n
            // bytes are lost.
            b[off + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static int readInt32(byte[] b, int off) {
        return readUnsigned(b, off, 4);
    }

    public static String toHexString(byte[] b) {
        return toHexString(b, 0, b.length);
    }

    public static String toHexString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            // Two uppercase digits per byte, so -1 becomes "FF".
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    public static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * AES-CBC with PKCS#5 padding, so blocks of any length (the key store's 28-byte basic block
     * too) come back at their length; null when the transform fails, as BaseBleService's does.
     */
    public static byte[] aesCrypt(CryptMode mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode == CryptMode.Encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** The UTF-8 text before the first NUL byte. */
    public static String toCString(byte[] b) {
        int len = 0;
        // With no NUL byte, the whole array is decoded.
        while (len < b.length && b[len] != 0) {
            len++;
        }
        return new String(b, 0, len, StandardCharsets.UTF_8);
    }
}
