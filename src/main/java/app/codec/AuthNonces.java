/*
 * Holds the four byte arrays produced during an authentication exchange as an immutable value. The
 * constructor rejects any null or zero-length array through requireNonEmpty before it copies
 * anything. Each getter returns a fresh copy, so neither the caller's arrays nor the returned
 * arrays share storage with the fields.
 */
package app.codec;

import com.android.tools.r8.a;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

public class AuthNonces {

    private final byte[] randomIfd;
    private final byte[] randomIcc;
    private final byte[] keyMaterial3;
    private final byte[] keyMaterial4;

    public AuthNonces(byte[] randomIfd, byte[] randomIcc, byte[] keyMaterial3, byte[] keyMaterial4) {
        requireNonEmpty("randomIfd", randomIfd);
        requireNonEmpty("randomIcc", randomIcc);
        requireNonEmpty("", keyMaterial3);
        requireNonEmpty("", keyMaterial4);

        // Copying starts only after all four checks have passed, so a failed check never leaves a
        // partly built object.
        this.randomIfd = Arrays.copyOf(randomIfd, randomIfd.length);
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.keyMaterial3 = Arrays.copyOf(keyMaterial3, keyMaterial3.length);
        this.keyMaterial4 = Arrays.copyOf(keyMaterial4, keyMaterial4.length);
    }

    private static void requireNonEmpty(String name, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new SeosException(a.a(name, " generated during authentication is empty"));
        }
    }

    public byte[] getKeyMaterial4() {
        return Arrays.copyOf(keyMaterial4, keyMaterial4.length);
    }

    public byte[] getRandomIcc() {
        return Arrays.copyOf(randomIcc, randomIcc.length);
    }

    public byte[] getRandomIfd() {
        return Arrays.copyOf(randomIfd, randomIfd.length);
    }

    public byte[] getKeyMaterial3() {
        return Arrays.copyOf(keyMaterial3, keyMaterial3.length);
    }

}
