package com.assaabloy.seos.access.crypto;

/**
 * What a secure session was opened with: the algorithm, the derived keys and the initial
 * chaining value.
 */
public final class SessionEstablishmentResult {

    private final EncryptionAlgorithm algorithm;
    private final KeyDerivationResult keys;
    private final byte[] initialChainingValue;

    public SessionEstablishmentResult(EncryptionAlgorithm algorithm, KeyDerivationResult keys, byte[] initialChainingValue) {
        this.algorithm = algorithm;
        this.keys = keys;
        // Cloned so later changes to the caller's array leave the chaining value alone; a null
        // array throws here.
        this.initialChainingValue = initialChainingValue.clone();
    }
}
