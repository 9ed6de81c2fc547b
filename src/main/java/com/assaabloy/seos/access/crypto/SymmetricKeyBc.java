/*
 * Wraps a copied raw key and runs each operation with a new cipher or MAC object, so calls share
 * no state. Encryption pads before AES-CBC and decryption strips the padding after it. CMAC always
 * uses AES, whatever algorithm the key reports.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.util.SeosException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * An AES key, with CBC from the platform and CMAC from Bouncy Castle.
 */
public final class SymmetricKeyBc implements SymmetricKey {

    private final EncryptionAlgorithm algorithm;
    /**
     * Cloned in the constructor, so later changes to the caller's array do not change the key.
     */
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key.clone();
    }

    @Override
    public EncryptionAlgorithm algorithm() {
        return algorithm;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] iv, boolean padding) {
        // Padding always adds at least one byte, so 16 bytes of data encrypt to 32.
        return cbc(Cipher.ENCRYPT_MODE, padding ? pad(data) : data, iv);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] iv, boolean padding) {
        byte[] plain = cbc(Cipher.DECRYPT_MODE, data, iv);
        // Padding is removed only after decryption, so a wrong key or IV usually shows up as Bad
        // padding.
        return padding ? unpad(plain) : plain;
    }

    @Override
    public byte[] cmac(byte[] data) {
        // A fresh CMac on each call keeps earlier data out of the result; for AES the MAC is 16
        // bytes.
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private byte[] cbc(int mode, byte[] data, byte[] iv) {
        try {
            // NoPadding means the data must be whole 16-byte blocks; otherwise the platform throws
            // a GeneralSecurityException, which is rethrown as SeosException.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SeosException("AES-CBC failed", e);
        }
    }

    private byte[] pad(byte[] data) {
        int blockSize = algorithm.blockSize();
        // 5 bytes with block size 16 give a 16-byte array with 80 at index 5 and zeros after it.
        byte[] padded = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        // Trailing zeros are skipped back to the 80 marker: 41 80 00 00 gives 41. Data that is
        // empty, all zeros or ends on another byte is rejected.
        while (end >= 0 && data[end] == 0) {
            end--;
        }
        if (end < 0 || data[end] != (byte) 0x80) {
            throw new SeosException("Bad padding");
        }
        return Arrays.copyOf(data, end);
    }
}
