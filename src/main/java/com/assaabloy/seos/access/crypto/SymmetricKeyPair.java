/*
 * Holds an encryption key and a MAC key together; neither key is checked against the other.
 */
package com.assaabloy.seos.access.crypto;

/**
 * The two keys of secure messaging: one encrypts, one computes MACs.
 */
public final class SymmetricKeyPair {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;

    public SymmetricKeyPair(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey macKey() {
        return macKey;
    }

    /**
     * The pair's algorithm comes only from the encryption key.
     */
    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionKey.algorithm();
    }
}
