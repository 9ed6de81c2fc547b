package app.codec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * An EC private key as key material: its parameters for a key agreement, its private value as the
 * key bytes until it is released.
 */
public class PrivateKeyWrapper extends KeyMaterial {
    private ECPrivateKeyParameters keyParams;

    public PrivateKeyWrapper(ECPrivateKeyParameters keyParams) {
        this.keyParams = keyParams;
    }

    public CipherParameters getKeyParams() {
        return keyParams;
    }

    @Override
    public byte[] obtainKey() {
        // Unsigned and minimal: leading zero bytes of d are dropped, so a 256-bit key can give
        // fewer than 32 bytes.
        return BigIntegers.asUnsignedByteArray(keyParams.getD());
    }

    @Override
    public void releaseKey() {
        // Only the reference is dropped. Afterwards getKeyParams returns null and obtainKey throws
        // NullPointerException.
        keyParams = null;
    }
}
