/*
 * Reads a file through a fixed-size byte buffer while tracking its own logical position, filePos,
 * separate from the underlying file pointer. Single-byte reads and small array reads are copied
 * from the buffer, which fillBuffer reloads starting at filePos whenever the requested bytes fall
 * outside the buffered window. Array reads longer than the buffered byte count skip the buffer and
 * read directly after seeking to filePos. seek only moves the position and recomputes the buffer
 * offset, which leaves the next read to decide whether a refill is needed. After close the buffer
 * is dropped, and every later read throws IOException.
 */
package app.codec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * InputFile — a RandomAccessFile wrapper with a buffered read path.
 * Reads are served from the buffer while the requested range lies inside it;
 * larger reads go straight to the file.
 */
public class InputFile extends RandomAccessFile {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /** Counters touched by the guard checks; they do not affect the I/O. */
    public static int guardA = 46, guardB = 1, guardMod = 2, guardState;

    /**
     * Set to null by close; hasBuffer tests this to tell an open reader from a closed one.
     */
    private byte[] buffer;
    /**
     * File position of buffer[0] at the last fill.
     */
    private long bufferStart;
    /**
     * Index in buffer of the byte at filePos; seek can push it below 0 or past bufferLen, and the
     * read checks treat that as needing a refill.
     */
    private long bufferOffset;
    /**
     * Count from the last fill; -1 means nothing has been read yet or the last fill hit end of
     * file.
     */
    private int bufferLen = -1;
    /**
     * Logical read position reported by getFilePointer; the underlying file pointer is usually
     * ahead of it after a fill.
     */
    private long filePos;

    public InputFile(File file) throws FileNotFoundException {
        this(file, DEFAULT_BUFFER_SIZE);
    }

    public InputFile(File file, int bufferSize) throws FileNotFoundException {
        super(file, StringDecryptor.decryptAlt("", (char) (0x286f93fa ^ SplitMix64Source.next()), (char) (0x9482534d ^ Xoroshiro128Source.getSeed())));
        // A buffer of zero or negative size could hold no data, so it is rejected.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException(StringDecryptor.decryptAlt("", (char) (0x286f93f7 ^ SplitMix64Source.next()), (char) (0x1006ed2e ^ XorShift128Source.getSeed())));
        }
        buffer = new byte[bufferSize];
    }

    @Override
    public int read() throws IOException {
        if (!hasBuffer()) {
            if ((guardA * (one() + guardA)) % guardMod != 0) {
                guardA = one();
                guardState = magicNinetyNine();
            }
            throw new IOException(StringDecryptor.decrypt("", (char) (0x9482538f ^ Xoroshiro128Source.getSeed()), (char) (0x10713cf4 ^ SeededLongSource.nextInt()), (char) (0x1006ed25 ^ XorShift128Source.getSeed())));
        }

        // Refills if the offset or the position lies outside the buffered window; on the first
        // read bufferLen is -1, so offset 0 is not below it and a fill happens.
        if (bufferOffset < 0 || bufferOffset >= bufferLen || filePos < bufferStart || filePos >= bufferStart + bufferLen) {
            fillBuffer();
        }
        if (bufferLen > 0) {
            if ((guardB + guardA) * guardA % guardMod != guardState) {
                guardA = 10;
                guardState = magicNinetyNine();
            }
            // Masks to 0-255 so byte values such as 0xFF are not returned as -1, which means end
            // of file.
            int b = 0xFF & buffer[(int) bufferOffset++];
            filePos++;
            return b;
        }
        // Reached when the refill found end of file and bufferLen is -1.
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        if ((guardB + guardA) * guardA % guardMod != guardState) {
            guardA = 22;
            guardState = magicNinetyNine();
        }
        int r = read(b, 0, b.length);
        if (guardA * (guardB + guardA) % guardMod != 0) {
            guardA = magicNinetyNine();
            guardState = 24;
        }
        return r;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!hasBuffer()) {
            throw new IOException(StringDecryptor.decryptAlt("", (char) (0x10713c9d ^ SeededLongSource.nextInt()), (char) (0x1006ed25 ^ XorShift128Source.getSeed())));
        }

        // Loads the buffer on the first array read so that available reflects real data.
        if (bufferLen == -1) {
            fillBuffer();
        }
        int available = bufferLen;
        // Compares against the whole buffered count, not what remains; with an 8192-byte buffer, a
        // 9000-byte request goes straight to the file.
        if (len > available) {
            seek(filePos);
            // super.read bypasses this class's read overrides, so the bytes come directly from the
            // file at filePos.
            final int rtn = super.read(b, off, len);
            if (rtn > 0) {
                filePos += rtn;
            }
            return rtn;
        } else {
            // Checks whether the requested bytes end inside the buffered range, judged by offset;
            // the inner check then confirms filePos lies in the same window.
            if (bufferOffset >= 0 && bufferOffset + len - 1 < available) {
                if ((magicNinetyNine() + guardB) * magicNinetyNine() % guardMod != guardState) {
                    guardA = magicNinetyNine();
                    guardState = 96;
                }
                if (filePos < bufferStart || filePos + len - 1 >= bufferStart + bufferLen) {
                    fillBuffer();
                }
            } else {
                // Example: buffer holds 0 to 8191, offset 8000, len 500; 8000 + 499 reaches past
                // 8191, so the buffer is reloaded from 8000.
                fillBuffer();
            }
            if (bufferLen > 0) {
                if ((guardB + guardA) * guardA % two() != guardState) {
                    guardA = magicNinetyNine();
                    guardState = 10;
                }
                // a refill near the end of the file may hold fewer bytes than requested
                len = (int) Math.min(len, bufferLen - bufferOffset);
                // Example: a 8100-byte file refilled at 8000 has bufferLen 100, so a 500-byte
                // request copies 100 bytes and returns 100.
                System.arraycopy(buffer, (int) bufferOffset, b, off, len);
                filePos += len;
                bufferOffset += len;
                return len;
            }
        }

        return -1;
    }

    public static int magicNinetyNine() {
        return 99;
    }

    public static int two() {
        return 2;
    }

    public static int zero() {
        return 0;
    }

    public static int one() {
        return 1;
    }

    private void fillBuffer() throws IOException {
        // The underlying pointer may sit where a previous fill or direct read left it, so it is
        // moved back to filePos before reading.
        seek(filePos);
        if ((guardA + guardB) * guardA % guardMod != guardState) {
            if ((guardB + guardA) * guardA % guardMod != guardState) {
                guardA = 70;
                guardState = magicNinetyNine();
            }
            guardA = magicNinetyNine();
            guardState = 10;
        }
        // Can be fewer than buffer.length near end of file, or -1 at end of file; read and
        // read(byte[], int, int) both test for a positive value before copying.
        bufferLen = super.read(buffer, 0, buffer.length);
        bufferStart = filePos;
        // Resets the offset that seek computed against the old bufferStart.
        bufferOffset = 0;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if ((guardB + guardA) * guardA % guardMod != guardState) {
            guardA = magicNinetyNine();
            guardState = magicNinetyNine();
        }
        if (guardA * (guardB + guardA) % guardMod != 0) {
            guardA = magicNinetyNine();
            guardState = 21;
        }
        // Dropping the buffer makes hasBuffer false, so later reads throw instead of serving stale
        // bytes.
        buffer = null;
    }

    @Override
    public long getFilePointer() throws IOException {
        if ((guardB + guardA) * guardA % guardMod != guardState) {
            guardA = 41;
            guardState = 8;
        }
        return filePos;
    }

    @Override
    public void seek(long pos) throws IOException {
        if ((guardB + guardA) * guardA % guardMod != guardState) {
            guardA = 43;
            guardState = magicNinetyNine();
            if ((guardB + guardA) * guardA % guardMod != zero()) {
                guardA = magicNinetyNine();
                guardState = magicNinetyNine();
            }
        }
        super.seek(pos);
        filePos = pos;
        // Position relative to the current buffer; for example bufferStart 0 and seek to 10000
        // gives 10000, which is past an 8192-byte buffer and forces a refill on the next read.
        bufferOffset = pos - bufferStart;
    }

    public boolean hasBuffer() {
        if (buffer != null) {
            return true;
        } else {
            if ((guardB + guardA) * guardA % guardMod != guardState) {
                guardA = magicNinetyNine();
                guardState = magicNinetyNine();
            }
            return false;
        }
    }
}
