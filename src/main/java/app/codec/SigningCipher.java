/*
 * Computes an elliptic-curve Diffie-Hellman secret with BouncyCastle. setKey initialises the
 * agreement with a private key. sign then decodes its input bytes as a public point on that key's
 * curve, computes the agreement and writes the 32-byte result or its SHA-1 digest. setKey must run
 * before sign, which relies on the stored key and the initialised agreement. One digest object is
 * created at construction and reused by every call.
 */
package app.codec;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * Key agreement through BouncyCastle. Construction picks the variant's agreement
 * implementation and sets the {@link #altMode} flag: unless it is set, the 32-byte
 * shared secret is digested to 20 bytes before it is written out.
 */
public class SigningCipher extends AbstractKeyCipher {

    private boolean altMode = false;

    private byte variant;

    private BasicAgreement signer;

    private SHA1Digest digest;

    private PrivateKeyWrapper key;

    /**
     * Variant 1 is plain ECDH, 2 is cofactor ECDH, and 3 is plain ECDH that outputs the raw
     * secret. Any other value goes to KeyCodecException.fail.
     */
    public SigningCipher(byte variant) {
        this.variant = variant;
        switch (variant) {
            case 1:
                signer = new ECDHBasicAgreement();
                break;
            case 2:
                signer = new ECDHCBasicAgreement();
                break;
            case 3:
                altMode = true;
                signer = new ECDHBasicAgreement();
                break;
            default:
                KeyCodecException.fail((short) 3);
        }
        digest = new SHA1Digest();
    }

    @Override
    public void setKey(KeyMaterial keyMaterial) throws KeyCodecException {
        if (keyMaterial == null) {
            KeyCodecException.fail((short) 2);
        }
        if (!(keyMaterial instanceof PrivateKeyWrapper)) {
            KeyCodecException.fail((short) 1);
        }
        // The agreement is initialised with the same key that sign later reads for the curve
        // parameters.
        signer.init(((PrivateKeyWrapper) keyMaterial).getKeyParams());
        this.key = (PrivateKeyWrapper) keyMaterial;
    }

    @Override
    public short sign(byte[] digestWindow, short digestOffset, short digestLength,
            byte[] sigBuffer, short sigOffset) throws KeyCodecException {
        byte[] msg = new byte[digestLength];
        ByteArrays.copyRange(digestWindow, digestOffset, msg, (short) 0, digestLength);
        // Decode the incoming point on the key's curve
        ECPublicKeyParameters msgToSign = new ECPublicKeyParameters(((ECKeyParameters) key.getKeyParams()).getParameters()
                .getCurve().decodePoint(msg), ((ECKeyParameters) key.getKeyParams()).getParameters());

        // Shared secret as 32 bytes; digested to 20 bytes unless altMode is set.
        byte[] r = BigIntegers.asUnsignedByteArray(32, signer.calculateAgreement(msgToSign));
        // doFinal also resets the digest, so the next call starts from a fresh state.
        if (!altMode) {
            byte[] result = new byte[20];
            digest.update(r, 0, r.length);
            digest.doFinal(result, 0);
            r = result;
        }
        ByteArrays.copyRange(r, (short) 0, sigBuffer, sigOffset, (short) r.length);
        // Returns the number of bytes written: 20, or 32 when altMode is set. asUnsignedByteArray
        // with 32 left-pads a shorter secret with zeros.
        return (short) r.length;
    }

    @Override
    public byte getVariant() {
        return variant;
    }
}
