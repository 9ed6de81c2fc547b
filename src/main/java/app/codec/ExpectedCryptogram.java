package app.codec;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The cryptogram that proves an OTP counter under a key pair: the counter (two bytes, big-endian)
 * and the first six bytes of the MAC key's CMAC of it.
 */
final class ExpectedCryptogram {
    private final byte[] bytes;

    private ExpectedCryptogram(byte[] bytes) {
        this.bytes = bytes;
    }

    static ExpectedCryptogram compute(SymmetricKeyPair keys, short counter) {
        // Example: counter 0x0102 gives 01 02. The result is 01 02 followed by mac[0..5], eight
        // bytes in all.
        byte[] counterBytes = ByteBuffer.allocate(2).putShort(counter).array();
        byte[] mac = keys.macKey().cmac(counterBytes);
        return new ExpectedCryptogram(ByteBuffer.allocate(8).put(counterBytes).put(Arrays.copyOf(mac, 6)).array());
    }

    byte[] toBytes() {
        // A copy, so callers cannot change the held cryptogram.
        return bytes.clone();
    }
}
