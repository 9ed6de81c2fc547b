package app.codec;

/**
 * A key agreement of the card layer: set with a private key, it derives a shared secret from
 * another party's public point.
 */
public abstract class AbstractKeyCipher {
    /**
     * Sets the private key that every later sign call derives its shared secret with.
     */
    public abstract void setKey(KeyMaterial keyMaterial) throws KeyCodecException;

    /** Writes the secret derived from the encoded point to sigBuffer; returns its length. */
    public abstract short sign(byte[] digestWindow, short digestOffset, short digestLength,
            byte[] sigBuffer, short sigOffset) throws KeyCodecException;

    public abstract byte getVariant();
}
