package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.alias.CodecUtil;
import com.telmerex.mobile.sdk.common.EncodingException;

import java.util.Arrays;

/**
 * The plugin's byte buffer: a file id, a transfer handle or a command. Its string form is the
 * Base64 text the plugin's tables keep ids in. Equal bytes make equal buffers.
 */
public class ApduBuffer {

    private final byte[] bytes;

    public ApduBuffer(byte[] bytes) {
        // Copied, so later changes to the caller's array do not reach the buffer; null throws.
        this.bytes = bytes.clone();
    }

    public static ApduBuffer fromString(String text) throws EncodingException {
        return new ApduBuffer(CodecUtil.stringToBytes(text));
    }

    public byte[] getBytes() {
        // A copy, so callers cannot change the buffer.
        return bytes.clone();
    }

    public String asString() throws EncodingException {
        return CodecUtil.encode(bytes);
    }

    /**
     * The buffer read as a big-endian number, as a transfer handle is kept.
     */
    public long getTransferHandle() {
        long handle = 0;
        for (byte b : bytes) {
            // {0x01, 0x02} gives 258; empty gives 0; beyond 8 bytes the first ones shift out and
            // only the last 8 count.
            handle = (handle << 8) | (b & 0xFF);
        }
        return handle;
    }

    @Override
    public boolean equals(Object other) {
        // By content, matching hashCode below.
        return other instanceof ApduBuffer && Arrays.equals(bytes, ((ApduBuffer) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
