/*
 * Static helpers for the core: createError wraps an SdkResult code and a description into a
 * CORE_ERROR ErrorInfo. The other methods convert strings, ints, longs and handles to and from
 * big-endian bytes or text; Credential uses createError for its failures and toHexString for file
 * ids.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds the core's errors and converts values to and from bytes.
 */
public abstract class ErrorFactory {

    public static ErrorInfo createError(SdkResult result, String description) {
        return new ErrorInfo(ErrorInfo.ApiErrorType.CORE_ERROR, new ErrorDetail(result.getCode(), description));
    }

    /**
     * The cause's message, when it has one, is appended to the description.
     */
    public static ErrorInfo createError(SdkResult result, String description, Throwable cause) {
        // For example, "Invalid file" with a cause message "bad hex" gives "Invalid file: bad
        // hex"; a null cause or message leaves the description unchanged.
        String message = cause == null ? null : cause.getMessage();
        return createError(result, message == null ? description : description + ": " + message);
    }

    public static byte[] toBytes(String value) throws SdkRuntimeException {
        // A null value becomes a WRONG_PARAMETER error instead of a NullPointerException.
        if (value == null) {
            throw new SdkRuntimeException(createError(SdkResult.WRONG_PARAMETER, "Value is null"));
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBase64(String value) throws SdkRuntimeException {
        return Base64.getEncoder().encode(toBytes(value));
    }

    public static byte[] handleToBytes(long handle) {
        return longToBytes(handle);
    }

    /**
     * Reads the first four bytes as a big-endian int; fewer bytes throw BufferUnderflowException,
     * and any extra bytes are ignored.
     */
    public static int bytesToInt(byte[] value) {
        return ByteBuffer.wrap(value).getInt();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static long bytesToLong(byte[] value) {
        return ByteBuffer.wrap(value).getLong();
    }

    /**
     * Always eight big-endian bytes, so 1 gives seven zero bytes followed by 0x01.
     */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static String toHexString(byte[] value) {
        StringBuilder hex = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // Each byte becomes two upper-case hex digits, negative bytes included, so {0x0A,
            // (byte) 0xFF} gives "0AFF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
