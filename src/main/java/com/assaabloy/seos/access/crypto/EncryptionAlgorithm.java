package com.assaabloy.seos.access.crypto;

/**
 * The block ciphers of secure messaging, with the id that key derivation mixes in.
 */
public enum EncryptionAlgorithm {
    /**
     * Block and key are both 16 bytes; pad rounds data up to blockSize.
     */
    AES_128(16, 16, (byte) 0x01);

    private final int blockSize;
    private final int keySize;
    private final byte algorithmId;

    EncryptionAlgorithm(int blockSize, int keySize, byte algorithmId) {
        this.blockSize = blockSize;
        this.keySize = keySize;
        this.algorithmId = algorithmId;
    }

    public int blockSize() {
        return blockSize;
    }

    public int keySize() {
        return keySize;
    }

    /**
     * The single byte that key derivation mixes in for this cipher.
     */
    public byte algorithmId() {
        return algorithmId;
    }
}
