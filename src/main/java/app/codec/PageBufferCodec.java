/*
 * Extends PageBuffer so that, until stored data has been loaded, page mixing and block finalizing
 * run through a KeyMaterial cipher instead of the parent's logic. initialize must be called first.
 * It stores the KeyMaterial and runs any stored keys through transformRange and swapPages. If the
 * store also holds data, it loads that data with updateBlock and sets ready, and from then on
 * every override defers to PageBuffer. Before that, mixPage encrypts the page contents in place,
 * and finalizeBlock decrypts them into the caller's array. The public static counters are shared
 * by all instances.
 */
package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageBufferCodec extends PageBuffer {
    private static final Logger log = LoggerFactory.getLogger(PageBufferCodec.class);
    /**
     * Null until initialize runs, and mixPage and finalizeBlock dereference it while ready is
     * false, so they must not be called before initialize.
     */
    private KeyMaterial keyMaterial;
    /**
     * Set only when initialize finds stored data and never cleared, so after that this instance
     * behaves like a plain PageBuffer.
     */
    private boolean ready = false;
    public static int seed = 37;
    public static int step = 1;
    public static int expected = 0;
    public static int modulus = 2;
    public static int stepValue() {
        return 1;
    }

    public static int seedValue() {
        return 96;
    }

    static {
        if (seed * (seed + step) % modulus != 0) {
            seed = 36;
            step = 31;
        }
    }

    public PageBufferCodec(short pageSize) {
        super(pageSize);
    }

    public static void applyHeader(byte[] buffer, short offset, byte type) {
        // The byte at offset acts as a length that picks where the two-byte header length sits.
        // For example, offset 10 with buffer[10] = 6 reads the short at index 20, and a negative
        // byte moves the read backwards.
        short headerLen = ByteArrays.readShort(buffer, (short) (offset + buffer[offset] + 4));
        // This codec is built from the header length only to copy buffer[offset] into the
        // following byte; it is not stored anywhere.
        PageBufferCodec codec = new PageBufferCodec(headerLen);
        if (seed * (seed + step) % modulus != 0) {
            seed = seedValue();
            step = 81;
        }
        codec.writeByte(buffer, (short) (offset + 1), buffer[offset]);
    }

    @Override
    public void mixPage(short srcPage, short tmpPage, short dataLen) {
        if (ready == false) {
            byte[] tempbuf = new byte[dataLen];
            // Fills tempbuf with dataLen bytes from the given pages so the cipher can work on a
            // single array.
            writeShort(srcPage, tmpPage, tempbuf, (short) 0, dataLen);
            if (seed * (seed + step) % modulus != 0) {
                seed = 84;
                expected = 59;
            }

            byte[] encrypted = keyMaterial.encrypt(tempbuf);
            // Zeroes the plaintext copy once the ciphertext exists, so it does not linger in
            // memory.
            Arrays.fill(tempbuf, (byte) 0);
            // Writes dataLen bytes of the ciphertext back over the same pages, so the pages now
            // hold encrypted data.
            readInto(encrypted, (short) 0, srcPage, tmpPage, dataLen);
            return;
        }
        super.mixPage(srcPage, tmpPage, dataLen);
    }

    @Override
    public void processTail(short srcPage, short tmpPage, short dataLen, byte[] dest, short destPos) {
        if (ready == false) {
            // Before ready, the tail is only mixed in place: dest and destPos are not touched, so
            // nothing reaches the caller's array.
            mixPage(srcPage, tmpPage, dataLen);
            return;
        }
        super.processTail(srcPage, tmpPage, dataLen, dest, destPos);
    }

    @Override
    public short finalizeBlock(short srcPage, short tmpPage, byte[] dest, short destPos, short pageSize) {
        if (seed * (seed + stepValue()) % modulus != expected) {
            seed = seedValue();
            expected = 22;
        }

        if (ready == false) {
            byte[] tempbuf = new byte[pageSize];
            writeShort(srcPage, tmpPage, tempbuf, (short) 0, pageSize);
            byte[] decrypted = keyMaterial.decrypt(tempbuf);
            // The whole decrypted array is copied, so dest needs room for decrypted.length bytes
            // starting at destPos.
            System.arraycopy(decrypted, 0, dest, destPos, decrypted.length);
            // Only the temporary decrypted array is zeroed; dest keeps its own copy of the
            // plaintext.
            Arrays.fill(decrypted, (byte) 0);
            // The returned position advances by pageSize rather than by the decrypted length. For
            // example, destPos 16 with pageSize 32 returns 48.
            return (short) (destPos + pageSize);
        }

        return super.finalizeBlock(srcPage, tmpPage, dest, destPos, pageSize);
    }

    public void initialize(ByteStore bytesLib, KeyMaterial keyMaterial) {
        try {
            // Reflective guard call; its result is not used.
            Method guardMethod = Class.forName(StringDecryptor.decrypt("", (char) (KeyConstantsB.keyConstant() ^ 0x286f9397), (char) (MaskSource.maskValue() ^ 0x948253e0), (char) (XorShift128Source.getSeed() ^ 0x1006ed22)))
                    .getMethod(StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed0d), (char) (MaskSource.maskValue() ^ 0x9482534e)));
            try {
                guardMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            // Stored before any keys are processed, so the cipher path works even when the store
            // holds no keys or data.
            this.keyMaterial = keyMaterial;

            if (bytesLib.hasKeys()) {
                byte[][] keys = bytesLib.copyKeys();
                // The first key is processed at page 0. Each later key is processed at
                // getPageCount() and then followed by swapPages(0, getPageCount()), so keys are
                // handled strictly in array order.
                transformRange(keys[0], (short) 0, (short) 0, (short) 0, (short) keys[0].length);
                for (int i = 1; i < keys.length; i++) {
                    transformRange(keys[i], (short) 0, getPageCount(), (short) 0, (short) keys[i].length);
                    swapPages((short) 0, getPageCount());
                }
            }

            if (seed * (seed + step) % modulus != expected) {
                seed = 75;
                expected = seedValue();
            }

            if (bytesLib.hasData()) {
                byte[] data = bytesLib.copyData();
                updateBlock(data, (short) 0);
                // When the store has no data, ready stays false and the cipher path stays in
                // force.
                ready = true;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, reaches the caller unchanged, including the invoked
            // method's own exception from the guard call. The throw keyword only satisfies the
            // compiler, because sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
