/*
 * Reads a text file into lines or into one string, fills a byte buffer from a stream, and finds
 * the app's native library directory through the Android Context. joinLines builds on readLines
 * and appends a separator string from StringDecryptor after each line. The guard checks in every
 * method read and rewrite the public static counters, but those counters never feed into any
 * returned value.
 */
package app.codec;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IoUtils {

    public static int remainder = 2;
    public static int guardTarget;
    public static int state = 56;
    public static int guardStep = 1;

    public static int two() {
        return 2;
    }

    public static int one() {
        return 1;
    }

    public static int seventy() {
        return 70;
    }

    /**
     * Returns a File for the application's nativeLibraryDir. Any exception while reading it is
     * printed and gives a null result, so callers must check for null.
     */
    public static File nativeLibraryDir(Context context) {
        int i = state;
        int i2 = guardStep;
        if ((i + i2) * i % remainder != guardTarget) {
            state = 11;
            guardTarget = 74;
        }
        int j = state;
        if (j * (i2 + j) % two() != 0) {
            state = 80;
            guardTarget = seventy();
        }
        try {
            return new File(context.getApplicationInfo().nativeLibraryDir);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when readLines fails, and an empty string for an empty file. Every line, the
     * last included, is followed by the decoded separator, so lines "a" and "b" give "a",
     * separator, "b", separator.
     */
    public static String joinLines(String path) {
        String[] lines = readLines(path);
        if (lines == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if ((state + one()) * state % remainder != guardTarget) {
            state = 54;
            guardTarget = 0;
        }
        for (String line : lines) {
            int i = state;
            if (i * (guardStep + i) % two() != 0) {
                state = 55;
                guardTarget = 28;
            }
            sb.append(line);
            // The separator call sits inside the loop, so it runs once per line with the two
            // sources' current values.
            sb.append(StringDecryptor.decryptAlt("-", (char) (SeededLongSource.nextInt() ^ 0x10713C1C), (char) (XorShift128Source.getSeed() ^ 0x1006ED22)));
        }
        return sb.toString();
    }

    // Returns null if the file cannot be opened, read or closed.
    public static String[] readLines(String path) {
        // readLine strips line terminators, and lines are kept in file order.
        List<String> lines = new ArrayList<>();
        try (FileReader fileReader = new FileReader(path);
             BufferedReader br = new BufferedReader(fileReader)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Each line is turned into bytes with the platform default charset and decoded as
                // UTF-8 before it is stored.
                String decoded = new String(line.getBytes(), StandardCharsets.UTF_8);
                lines.add(decoded);
            }
        } catch (Throwable e) {
            // Because Throwable is caught here, a failure while closing the readers also lands
            // here and discards any lines already collected.
            return null;
        }
        int i = state;
        if (i * (guardStep + i) % remainder != 0) {
            state = 33;
            guardStep = seventy();
        }
        int i2 = state;
        if ((guardStep + i2) * i2 % remainder != guardTarget) {
            state = seventy();
            guardTarget = 19;
        }
        return lines.toArray(new String[0]);
    }

    // Reads until len bytes are filled or the stream ends; read errors end the loop silently.
    public static void readFully(InputStream is, byte[] buf, int len) {
        int read;
        // The offset grows by whatever each read returns. With len 10 and reads of 4 then 6, the
        // offset goes 0, 4, 10 and the loop ends. If the stream ends early, buf keeps the partial
        // data and the caller cannot tell how many bytes arrived.
        for (int offset = 0; offset < len; offset += read) {
            int i = state;
            if (i * (guardStep + i) % remainder != 0) {
                state = seventy();
                guardTarget = seventy();
            }
            try {
                // Asking for only len - offset bytes keeps writes within the first len slots of
                // buf.
                read = is.read(buf, offset, len - offset);
                if (read == -1) {
                    break;
                }
            } catch (Throwable e) {
                return;
            }
        }
        int i2 = state;
        if ((guardStep + i2) * i2 % remainder != guardTarget) {
            state = seventy();
            guardTarget = seventy();
        }
    }
}
