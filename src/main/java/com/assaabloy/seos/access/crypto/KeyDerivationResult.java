package com.assaabloy.seos.access.crypto;

/**
 * The session keys derived at authentication, and the key pair that protects keys sent in the
 * session when there is one.
 */
public final class KeyDerivationResult {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final SymmetricKeyPair kekPair;

    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this(encryptionKey, macKey, null, null);
    }

    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey,
                               SymmetricKey kekEncryptionKey, SymmetricKey kekMacKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        // The KEK pair exists only when both KEK keys are given; the two-key constructor always
        // leaves it null.
        this.kekPair = kekEncryptionKey != null && kekMacKey != null
                ? new SymmetricKeyPair(kekEncryptionKey, kekMacKey) : null;
    }

    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey macKey() {
        return macKey;
    }
}
