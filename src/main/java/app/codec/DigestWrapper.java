package app.codec;

import org.bouncycastle.crypto.digests.a;
import org.bouncycastle.crypto.digests.d;
import org.bouncycastle.crypto.digests.e;
import org.bouncycastle.crypto.digests.f;
import org.bouncycastle.crypto.digests.h;
import org.bouncycastle.crypto.o;

public class DigestWrapper extends Bits {
    private byte algorithm;
    private o digest;

    /**
     * Algorithm codes 1 to 4 each pick one digest; any other code fails with KeyCodecException
     * reason 3 and leaves the digest unset.
     */
    public DigestWrapper(byte algorithm) {
        super();
        a instance;
        this.algorithm = algorithm;
        if(algorithm != 1) {
            if(algorithm != 2) {
                if(algorithm != 3) {
                    if(algorithm == 4) {
                        instance = new h();
                    }
                    else {
                        KeyCodecException.fail(((short)3));
                        return;
                    }
                }
                else {
                    instance = new e();
                }
            }
            else {
                instance = new d();
            }
        }
        else {
            instance = new f();
        }

        this.digest = instance;
    }

    @Override
    public void reset() {
        this.digest.a();
    }

    @Override
    public byte getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public byte getDigestLength() {
        // Narrowed to byte; digest sizes in bytes fit.
        return ((byte)this.digest.f());
    }

    @Override
    public void update(byte[] input, short offset, short length) {
        this.digest.d(input, offset, length);
    }

    /**
     * Absorbs the last chunk, then writes the result and returns its length.
     */
    @Override
    public short doFinal(byte[] input, short offset, short length, byte[] output, short outputOffset) {
        this.digest.d(input, offset, length);
        return ((short)this.digest.c(output, outputOffset));
    }
}
