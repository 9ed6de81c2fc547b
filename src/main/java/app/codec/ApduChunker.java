/*
 * Cuts outgoing bytes into numbered frames, wraps one APDU message into a command frame, and turns
 * received bytes into a frame, all sized by one configurable frame size. setFrameSize derives the
 * shared chunkSize and payloadLimit that every other method reads, so a size change affects all
 * later wrapping, splitting and parsing. Outgoing data flows through splitChunks into typed
 * frames, and a message header is put in front of its data by prependByte.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApduChunker {

    private static final Logger LOG = LoggerFactory.getLogger(ApduChunker.class);

    public static final int HEADER_LENGTH = 3;
    public static final int MIN_FRAME_SIZE = 23;
    public static final int MAX_FRAME_SIZE = 517;
    public static final int FIRST_INDEX = 1;

    private int chunkSize;
    private int payloadLimit;

    public ApduChunker() {
        // Applying the minimum size here means both limits hold valid values before any other
        // method is called.
        setFrameSize(MIN_FRAME_SIZE);
    }

    /**
     * Set the maximum frame size.
     *
     * @param frameSize Maximum frame size in bytes.
     */
    public void setFrameSize(int frameSize) {
        if (frameSize < MIN_FRAME_SIZE || frameSize > MAX_FRAME_SIZE) {
            throw new IllegalArgumentException(StringDecryptor.decryptAlt("", (char) (XorSeed.getKey() ^ 0x10713c8e), (char) (KeySeed.getKey() ^ 0x1006ed26)) + frameSize);
        }

        // Both limits subtract the three header bytes, and chunkSize keeps one more byte back for
        // the frame's own header byte; a 23-byte frame gives payloadLimit 20 and chunkSize 19, and
        // a 517-byte frame gives 514 and 513.
        this.payloadLimit = frameSize - HEADER_LENGTH;
        this.chunkSize = frameSize - HEADER_LENGTH - 1;
    }

    /**
     * Get the maximum size of a received frame for the current configuration.
     *
     * @return Maximum size of a APDU frame in bytes.
     */
    public int getPayloadLimit() {
        return payloadLimit;
    }

    /**
     * Wrap an APDU message in a single command frame.
     *
     * @param message APDU message.
     * @return List of frames.
     */
    public List<ApduFrame> wrapMessage(ApduMessage message) {
        // Null data passes this check, and the frame then holds only the header byte.
        if (message.getData() != null && message.getData().length > this.chunkSize) {
            throw new IllegalArgumentException(new StringBuilder().append(StringDecryptor.decryptAlt("", (char) (KeySeed.getKey() ^ 0x1006edc9), (char) (XorSeed.getKey() ^ 0x10713c49))).append(this.chunkSize).append(StringDecryptor.decryptAlt("", (char) (XorSeed.getKey() ^ 0x10713c01), (char) (XorSeed.getKey() ^ 0x10713c48))).append(message.getData().length).toString());
        }

        // The frame payload is the header byte followed by the message data, so it is at most
        // chunkSize plus one bytes long.
        return Collections.singletonList(new ApduFrame(ApduFrame.FrameType.COMMAND, FIRST_INDEX, prependByte(message.getData(), message.getHeader())));
    }

    /**
     * Split data into frames; the index counts the frames still to follow.
     *
     * @param data Raw bytes to send.
     * @return List of frames.
     */
    public List<ApduFrame> buildFrames(byte[] data) {
        List<ApduFrame> frames = new ArrayList<ApduFrame>();

        List<byte[]> chunks = this.splitChunks(data, this.chunkSize);
        final int length = chunks.size();

        // A single chunk is sent as one SINGLE frame with index 0 that carries the caller's own
        // array. Empty input gives no chunks, so the loop below never runs and the list is empty.
        if (length == 1) {
            frames.add(new ApduFrame(ApduFrame.FrameType.SINGLE, 0, data));
        } else {
            // With chunkSize 19, 50 bytes split into 19, 19 and 12 bytes and become FIRST with
            // index 2, MIDDLE with index 1 and LAST with index 0.
            for (int i = 0; i < chunks.size(); i++) {
                if (i == FIRST_INDEX - 1) {
                    frames.add(new ApduFrame(ApduFrame.FrameType.FIRST, length - 1, chunks.get(i)));
                } else if (i == length - 1) {
                    frames.add(new ApduFrame(ApduFrame.FrameType.LAST, 0, chunks.get(i)));
                } else {
                    frames.add(new ApduFrame(ApduFrame.FrameType.MIDDLE, length - i - 1, chunks.get(i)));
                }
            }
        }

        return frames;
    }

    /**
     * Parse an APDU frame.
     *
     * @param data Raw bytes received.
     * @return An APDU frame.
     */
    public ApduFrame parseFrame(byte[] data) {
        // The limit includes the header byte, so at most payloadLimit minus one payload bytes
        // follow it.
        if (data.length > payloadLimit) {
            throw new IllegalArgumentException(new StringBuilder().append(StringDecryptor.decrypt("", (char) (XorSeed.getKey() ^ 0x10713c08), (char) (CharSeed.getKey() ^ 0x9482530b), (char) (CharSeed.getKey() ^ 0x94825348))).append(this.payloadLimit).append(StringDecryptor.decrypt("", (char) (XorSeed.getKey() ^ 0x10713ce6), (char) (KeySeed.getKey() ^ 0x1006edcb), (char) (MaskSeed.getKey() ^ 0x286f93b2))).append(data.length).toString());
        }

        // The first byte yields both the frame type and the index, which is its low five bits; a
        // one-byte frame gets an empty payload.
        return new ApduFrame(ApduFrame.FrameType.fromHeader(data[0]), (byte) (data[0] & 0x1F), data.length > 1 ?
                Arrays.copyOfRange(data, 1, data.length) : new byte[0]);
    }

    private List<byte[]> splitChunks(byte[] data, int chunkSize) {
        List<byte[]> chunks = new ArrayList<byte[]>();

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        while (bais.available() > 0) {
            // Each chunk is full size except possibly the last, which takes whatever is left.
            final int desiredLength = Math.min(chunkSize, bais.available());
            byte[] chunk = new byte[desiredLength];
            final int readLength = bais.read(chunk, FIRST_INDEX - 1, desiredLength);
            if (readLength != desiredLength) {
                throw new IllegalStateException(StringDecryptor.decrypt("", (char) (KeySeed.getKey() ^ 0x1006ede9), (char) (MaskSeed.getKey() ^ 0x286f93d8), (char) (KeySeed.getKey() ^ 0x1006ed21)));
            }

            chunks.add(chunk);
        }

        return chunks;
    }

    /**
     * Builds a new array one byte longer, with the given byte at position 0 and the data copied
     * after it; null data gives a one-byte array.
     */
    private static byte[] prependByte(byte[] data, byte b) {
        if (data == null) {
            return new byte[]{b};
        } else {
            final int length = data.length;
            byte[] output = new byte[length + 1];

            for (int index = 0, target = 1; index < length; ++index, ++target) {
                output[target] = data[index];
            }

            output[0] = b;
            return output;
        }
    }
}
