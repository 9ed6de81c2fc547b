package com.assaabloy.seos.access.crypto;

/**
 * A secret key of secure messaging.
 */
public interface SymmetricKey {

    /**
     * The cipher this key is for; its block size sets the padding length.
     */
    EncryptionAlgorithm algorithm();

    /**
     * CBC encryption from the given IV; with padding, 80 00.. (ISO/IEC 7816-4) is added first,
     * without it the data must fill whole blocks.
     */
    byte[] encrypt(byte[] data, byte[] iv, boolean padding);

    /** CBC decryption; with padding, the 80 00.. padding is taken off. */
    byte[] decrypt(byte[] data, byte[] iv, boolean padding);

    /** The CMAC (NIST SP 800-38B) of the data, one block long. */
    byte[] cmac(byte[] data);
}
