package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * A response APDU: response data followed by the status word.
 */
public final class ApduResult {

    private final byte[] bytes;

    /** @param bytes the whole response, at least the two status bytes */
    public ApduResult(byte[] bytes) {
        // Two bytes at least, for SW1 SW2; a longer array carries response data first.
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A response APDU needs a status word");
        }
        // Cloned here and in toBytes, so the response cannot change after construction.
        this.bytes = bytes.clone();
    }

    public StatusWord status() {
        return StatusWord.parse(bytes);
    }

    /** The response data, without the status word. */
    public byte[] data() {
        // Example: 6F 00 90 00 gives the data 6F 00.
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public boolean hasData() {
        return bytes.length > 2;
    }

    /** 61 XX: more data waits for a GET RESPONSE. */
    public boolean isMoreDataStatus() {
        return status().sw1() == 0x61;
    }

    /** Normal processing: 90 00, or 61 XX. */
    public boolean isValidStatus() {
        // 61 XX counts as valid even though its data still needs a GET RESPONSE.
        return status().equals(StatusWord.NO_ERROR) || isMoreDataStatus();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApduResult && Arrays.equals(bytes, ((ApduResult) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
