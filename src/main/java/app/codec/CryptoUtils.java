/*
 * Static helpers for MAC handling and fixed-width integer encoding; the private constructor keeps
 * the class from being instantiated.
 */
package app.codec;

import com.android.tools.r8.a;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

public final class CryptoUtils {

    public static final int MAC_LENGTH = 8;
    private static final int FIXED_LENGTH = 32;

    private CryptoUtils() {
    }

    public static byte[] truncateToMacLength(byte[] mac) {
        // Arrays.copyOf pads with zeros when the input is short. A 5-byte MAC becomes those 5
        // bytes plus 3 zero bytes, and a longer MAC keeps its first 8 bytes.
        return mac != null ? Arrays.copyOf(mac, MAC_LENGTH) : null;
    }

    public static byte[] toFixedBytes(BigInteger n) {
        // BouncyCastle left-pads the value to exactly 32 bytes, and it throws if the value needs
        // more than 32.
        return BigIntegers.asUnsignedByteArray(FIXED_LENGTH, n);
    }

    public static void verifyMac(byte[] calculated, byte[] received) {
        if (!Arrays.equals(calculated, received)) {
            throw new SeosException(a.b("Invalid MAC, expected: ").append(HexUtils.toHex(received)).append(", calculated: ").append(HexUtils.toHex(calculated)).toString());
        }
    }

}
