/*
 * Static helpers the plugin shares. createError wraps an InterfaceStatus code as a PLUGIN_ERROR
 * ErrorInfo, and the encoders throw that error inside an EncodingException on null or non-Base64
 * input. Ids travel as standard Base64 and file names as lowercase hex, which
 * ByteConverter.toBytes reads back; ints and longs become fixed-width big-endian bytes.
 */
package com.telmerex.mobile.sdk.alias;

import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.status.InterfaceStatus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The plugin's conversions: its errors as core ErrorInfo, ids as Base64 text, file names as hex,
 * numbers as big-endian bytes.
 */
public final class CodecUtil {

    private CodecUtil() {
    }

    public static ErrorInfo createError(InterfaceStatus status) {
        // Same error with an empty message.
        return createError(status, "");
    }

    public static ErrorInfo createError(InterfaceStatus status, String message) {
        return new ErrorInfo(ErrorInfo.ApiErrorType.PLUGIN_ERROR, new ErrorDetail(status.getCode(), message));
    }

    public static String encode(byte[] bytes) throws EncodingException {
        if (bytes == null) {
            throw new EncodingException(createError(InterfaceStatus.GENERAL_ERROR, "No bytes to encode"));
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] stringToBytes(String text) throws EncodingException {
        try {
            // An illegal character or a null text both raise a RuntimeException, so each ends as
            // the same EncodingException.
            return Base64.getDecoder().decode(text);
        } catch (RuntimeException e) {
            throw new EncodingException(createError(InterfaceStatus.GENERAL_ERROR, "Not Base64: " + text));
        }
    }

    /**
     * UTF-8 text of the bytes, as an error detail is carried.
     */
    public static String decode(byte[] bytes) {
        // Invalid UTF-8 sequences become replacement characters rather than failing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Hex digits, safe as a file name.
     */
    public static String encodeToString(byte[] bytes) throws EncodingException {
        if (bytes == null) {
            throw new EncodingException(createError(InterfaceStatus.GENERAL_ERROR, "No bytes to encode"));
        }
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking keeps two digits per byte: -1 becomes 255 and prints as "ff".
            text.append(String.format("%02x", b & 0xFF));
        }
        return text.toString();
    }

    public static int toInt(byte[] bytes) {
        // Reads the first four bytes, so {0,0,1,0} gives 256; extra bytes are ignored, and fewer
        // than four throw BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] fromInt(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
