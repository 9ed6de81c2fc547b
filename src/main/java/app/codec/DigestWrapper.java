/*
 * Adapts a Bouncy Castle digest, chosen by a one-byte algorithm code, to the digest operations it
 * overrides from Bits. Data is fed in through update, and doFinal hashes one last chunk before
 * writing the result.
 */
package app.codec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class DigestWrapper extends Bits {
    private byte algorithm;
    private Digest digest;

    public DigestWrapper(byte algorithm) {
        super();
        GeneralDigest instance;
        this.algorithm = algorithm;
        // The codes map as 1 SHA-1, 2 MD5, 3 RIPEMD-160 and 4 SHA-256; any other code goes to
        // KeyCodecException.fail with reason 3 and leaves no digest set.
        if(algorithm != 1) {
            if(algorithm != 2) {
                if(algorithm != 3) {
                    if(algorithm == 4) {
                        instance = new SHA256Digest();
                    }
                    else {
                        KeyCodecException.fail(((short)3));
                        return;
                    }
                }
                else {
                    instance = new RIPEMD160Digest();
                }
            }
            else {
                instance = new MD5Digest();
            }
        }
        else {
            instance = new SHA1Digest();
        }

        this.digest = instance;
    }

    @Override
    public void reset() {
        this.digest.reset();
    }

    @Override
    public byte getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public byte getDigestLength() {
        // This is 20 bytes for SHA-1 and RIPEMD-160, 16 for MD5 and 32 for SHA-256.
        return ((byte)this.digest.getDigestSize());
    }

    @Override
    public void update(byte[] input, short offset, short length) {
        this.digest.update(input, offset, length);
    }

    @Override
    public short doFinal(byte[] input, short offset, short length, byte[] output, short outputOffset) {
        this.digest.update(input, offset, length);
        // Bouncy Castle's doFinal resets the digest, so the wrapper is ready for a new hash; the
        // value returned is the number of bytes written.
        return ((short)this.digest.doFinal(output, outputOffset));
    }
}
