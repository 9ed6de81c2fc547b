package app.codec;

import org.bouncycastle.crypto.CipherParameters;

/** A key whose value BouncyCastle's engines take. */
public interface KeyParams {
    /**
     * Null is possible where the key holds no value yet, as for a PacketKey before its packet is
     * flushed.
     */
    CipherParameters getParameters();
}
