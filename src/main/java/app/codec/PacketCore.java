package app.codec;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * The key pair behind a {@link Packet}. Types: 1 RSA, 2 RSA (CRT), 3 DSA, 4 EC over a binary field,
 * 5 EC over a prime field; any other type fails with reason 3. {@link #flushPart()} generates a new
 * pair of the type and size into the two halves.
 */
final class PacketCore {
    private final PacketKey trailer;
    private final PacketKey header;

    PacketCore(byte type, short size) throws KeyCodecException {
        // Checked before either half is made, so an unknown type builds nothing.
        if (type < Packet.TYPE_1 || type > Packet.TYPE_5) {
            KeyCodecException.fail((short) 3);
        }
        trailer = new PacketKey(type, size);
        header = new PacketKey(type, size);
    }

    /** Takes the two halves of another packet; anything else fails with reason 1. */
    PacketCore(Trailer trailer, Header header) throws KeyCodecException {
        if (!(trailer instanceof PacketKey) || !(header instanceof PacketKey)) {
            KeyCodecException.fail((short) 1);
        }
        this.trailer = (PacketKey) trailer;
        this.header = (PacketKey) header;
    }

    Header headerPart() {
        return header;
    }

    Trailer trailerPart() {
        return trailer;
    }

    /** Generates a new pair; a size the type has no key for fails with reason 1. */
    void flushPart() throws KeyCodecException {
        // Type and size come from the public half; the private half's are not read.
        byte type = header.type;
        short size = header.size;
        try {
            AsymmetricCipherKeyPair pair;
            if (type == Packet.TYPE_4 || type == Packet.TYPE_5) {
                // the SEC curve of that size: sect...r1 over a binary field, secp...r1 over a prime one
                X9ECParameters curve = ECNamedCurveTable.getByName((type == Packet.TYPE_4 ? "sect" : "secp") + size + "r1");
                // E.g. type 5 with size 256 names secp256r1; size 255 names no curve and fails
                // with reason 1.
                if (curve == null) {
                    KeyCodecException.fail((short) 1);
                }
                ECKeyPairGenerator generator = new ECKeyPairGenerator();
                generator.init(new ECKeyGenerationParameters(new ECDomainParameters(curve), new SecureRandom()));
                pair = generator.generateKeyPair();
            } else {
                // Types 1 and 2 both get a plain JCA RSA pair here; type 3 gets a DSA pair.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(type == Packet.TYPE_3 ? "DSA" : "RSA");
                // An unsupported size throws InvalidParameterException, an
                // IllegalArgumentException, which the catch turns into reason 1.
                generator.initialize(size);
                KeyPair keyPair = generator.generateKeyPair();
                // The JCA keys become BouncyCastle parameters through their standard encodings:
                // X.509 for the public key, PKCS#8 for the private one.
                pair = new AsymmetricCipherKeyPair(PublicKeyFactory.createKey(keyPair.getPublic().getEncoded()),
                        PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded()));
            }
            // Both halves are set only once a pair exists, so a failed flush leaves the previous
            // values.
            header.value = pair.getPublic();
            trailer.value = pair.getPrivate();
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            KeyCodecException.fail((short) 1);
        }
    }
}
