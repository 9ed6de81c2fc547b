/*
 * Holds two independent 256-byte buffers, one for incoming read data and one for outgoing write
 * data. Each buffer has a valid length and its own lock, so read-side and write-side calls never
 * wait on each other. The put methods copy bytes in at an offset and move the valid length to the
 * end of the copied range. The get methods copy bytes out, clamped to that length.
 */
package com.telmerex.mobile.sdk.bluetooth2;

import java.util.Arrays;

public class SyncBuffer {
    /**
     * Separate monitors for the two buffers, so a writer on one side does not block a reader on
     * the other.
     */
    private final Object readLock;
    private final Object writeLock;
    private final byte[] readBuffer;
    private int readLength;
    private final byte[] writeBuffer;
    private int writeLength;

    public SyncBuffer() {
        readLock = new Object();
        writeLock = new Object();
        readBuffer = new byte[256];
        readLength = 0;
        writeBuffer = new byte[256];
        writeLength = 0;
    }

    /**
     * Only the length is cleared, not the bytes, so getWriteAll returns an empty array afterwards.
     */
    public void resetWrite() {
        synchronized (writeLock) {
            writeLength = 0;
        }
    }

    /**
     * Returns false for null data, for a range past 256 bytes, or when the copy throws, for
     * example on a negative offset.
     */
    public boolean putRead(int offset, byte[] data) {
        synchronized (this.readLock) {
            if (data == null || data.length + offset > 256) {
                return false;
            }

            try {
                System.arraycopy(data, 0, this.readBuffer, offset, data.length);
                // The length becomes the end of this write even if earlier data reached further.
                // With 10 bytes at 0 and then 3 bytes at 2, the length is 5.
                this.readLength = offset + data.length;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public boolean putWrite(byte[] data) {
        return putWriteAt(0, data);
    }

    /**
     * Returns null when offset plus length exceeds 256; otherwise the end is cut back to the valid
     * length.
     */
    public byte[] getRead(int offset, int length) {
        int to;
        synchronized (this.readLock) {
            if (offset + length > 256) {
                return null;
            }
            // With a valid length of 5, getRead(2, 10) returns the 3 bytes at indexes 2 to 4.
            if (offset + length > readLength) {
                to = this.readLength;
            } else {
                to = offset + length;
            }
            return Arrays.copyOfRange(readBuffer, offset, to);
        }
    }

    /**
     * Follows the same rules as putRead, applied to the write buffer under the write lock.
     */
    public boolean putWriteAt(int offset, byte[] data) {
        synchronized (writeLock) {
            if (data == null || data.length + offset > 256) {
                return false;
            }

            try {
                System.arraycopy(data, 0, writeBuffer, offset, data.length);
                writeLength = offset + data.length;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Java monitors are reentrant, so taking readLock here and again inside getRead does not
     * deadlock.
     */
    public byte[] getReadAll() {
        synchronized (readLock) {
            return getRead(0, readLength);
        }
    }

    public byte[] getWrite(int offset, int length) {
        int to;
        synchronized (writeLock) {
            if (offset + length > 256) {
                return null;
            }
            if (offset + length > writeLength) {
                to = writeLength;
            } else {
                to = offset + length;
            }
            return Arrays.copyOfRange(writeBuffer, offset, to);
        }
    }

    public byte[] getWriteAll() {
        synchronized (this.writeLock) {
            return getWrite(0, writeLength);
        }
    }
}
