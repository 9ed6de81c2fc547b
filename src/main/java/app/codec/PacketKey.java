package app.codec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * One half of a {@link Packet}: its public half (a {@link Header}) or private half (a {@link
 * Trailer}), of the packet's type and size, holding a value once the packet is flushed.
 */
public final class PacketKey implements Header, Trailer, Mixer, KeyParams {
    /**
     * Fixed at creation; flushPart reads them from the header half.
     */
    final byte type;
    final short size;
    AsymmetricKeyParameter value;

    PacketKey(byte type, short size) {
        this.type = type;
        this.size = size;
    }

    @Override
    public boolean isValid() {
        return value != null;
    }

    @Override
    public short bitLength() {
        return size;
    }

    @Override
    public CipherParameters getParameters() {
        // Null until the packet is flushed.
        return value;
    }
}
