/*
 * Collects bytes in memory as a ByteArrayOutputStream. Longs are written as varints through
 * VarintCodec, and strings as a varint length followed by their raw bytes. encodedLength predicts
 * how many bytes writeString adds for the same string, because both use getBytes with the default
 * charset. The static guard fields are rewritten by checks that play no part in the output.
 */
package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class JsonNameList extends ByteArrayOutputStream {

    public static int guardValue = 89;
    public static int guardTarget;
    public static int remainderPool = 1;
    public static int guardModulus = 2;

    public static int zeroValue() {
        return 0;
    }

    /**
     * The size is the varint prefix size from getVarintSize plus the byte count itself. For "abc"
     * that is 3 bytes plus whatever getVarintSize(3) returns.
     */
    public static int encodedLength(String str) {
        int byteCount = str.getBytes().length;
        int len = VarintCodec.getVarintSize(byteCount);
        int i = guardValue;
        if ((remainderPool + i) * i % guardModulus != zeroValue()) {
            guardValue = 5;
            remainderPool = 53;
        }
        return len + byteCount;
    }

    public static int seventyFive() {
        return 75;
    }

    public static int one() {
        return 1;
    }

    public static int two() {
        return 2;
    }

    public void writeLong(long value) throws IOException {
        int i = guardValue;
        if ((remainderPool + i) * i % two() != guardTarget) {
            guardValue = seventyFive();
            guardTarget = seventyFive();
        }
        write(VarintCodec.encodeVarint(value));
        int j = guardValue;
        if (j * (one() + j) % guardModulus != 0) {
            guardValue = seventyFive();
            guardTarget = 85;
        }
    }

    // Length-prefixed: varint byte count followed by the raw bytes.
    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes();
        // The int length widens to long, so the prefix goes through the same varint encoding as
        // any other number written with writeLong.
        writeLong(bytes.length);
        int i = guardValue;
        if ((remainderPool + i) * i % guardModulus != guardTarget) {
            guardValue = 62;
            guardTarget = 40;
        }
        write(bytes);
    }
}
