// Stand-in for the Java wrapper of micro-ecc (native uECC, not served): key pairs and ECDH on
// secp160r1, the curve of its 40-byte public and 20-byte private keys, done by bouncycastle.
package com.uecc;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

public class UEccUtility {
    private static final ECDomainParameters domain;
    private static final BigInteger maxPrivateKey = BigInteger.ONE.shiftLeft(160).subtract(BigInteger.ONE);

    static {
        X9ECParameters curve = SECNamedCurves.getByName("secp160r1");
        domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    private final SecureRandom random = new SecureRandom();

    /** Makes a key pair: the public key as x then y (20 bytes each), the private key in 20 bytes. */
    public boolean a(byte[] publicKey, byte[] privateKey) {
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, maxPrivateKey, random);
        byte[] point = domain.getG().multiply(d).normalize().getEncoded(false);
        System.arraycopy(point, 1, publicKey, 0, 40);
        System.arraycopy(BigIntegers.asUnsignedByteArray(20, d), 0, privateKey, 0, 20);
        return true;
    }

    /** ECDH: the x coordinate of the peer's point times the private key; false for a bad point. */
    public boolean b(byte[] publicKey, byte[] privateKey, byte[] secret) {
        try {
            byte[] point = new byte[41];
            point[0] = 4;
            System.arraycopy(publicKey, 0, point, 1, 40);
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(new ECPrivateKeyParameters(new BigInteger(1, privateKey), domain));
            BigInteger x = agreement.calculateAgreement(new ECPublicKeyParameters(domain.getCurve().decodePoint(point), domain));
            System.arraycopy(BigIntegers.asUnsignedByteArray(20, x), 0, secret, 0, 20);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
