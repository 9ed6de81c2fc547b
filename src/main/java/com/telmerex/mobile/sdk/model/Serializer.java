/*
 * Converts strings, ints, longs and booleans to and from byte arrays. Strings use UTF-8, and int
 * and long conversions are delegated to ErrorFactory. A failure inside any conversion is caught
 * and rethrown as a SerializationException. That exception carries a GENERAL_ERROR ErrorInfo with
 * the message "Serialization error" and the caught exception.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkResult;

/**
 * Provides helper methods to serialize standard types to byte arrays and the other way round.
 */
public abstract class Serializer {


    public static String bytesToString(byte[] value) throws SerializationException {

        try {

            // A null array throws inside the try block, so it surfaces as a SerializationException
            // rather than a bare exception.
            return new String(value, "UTF-8");

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }

    public static byte[] stringToBytes(String value) throws SerializationException {

        try {

            // A null string fails the same way and is wrapped.
            return value.getBytes("UTF-8");

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }

    public static int bytesToInt(byte[] value) throws SerializationException {

        try {

            // Byte order and the accepted array length are decided by ErrorFactory. Its exceptions
            // are wrapped here.
            return ErrorFactory.bytesToInt(value);

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }

    public static byte[] intToBytes(int value) throws SerializationException {

        try {

            return ErrorFactory.intToBytes(value);

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }

    public static long bytesToLong(byte[] value) throws SerializationException {

        try {

            return ErrorFactory.bytesToLong(value);

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }

    public static byte[] longToBytes(long value) throws SerializationException {

        try {

            return ErrorFactory.longToBytes(value);

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }

    public static boolean bytesToBoolean(byte[] value) throws SerializationException {

        // Null is read as false rather than treated as an error, unlike the other decoders.
        if(value == null) {
            return false;
        }

        // Only the first byte counts, and only exactly 1 is true: {1, 0} gives true, while {2} or
        // {0} gives false. An empty array throws an index exception, which is wrapped.
        try {

            // could be at least several bytes, but only read first one should be ok
            return value[0] == (byte)1 ? true : false;

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }

    public static byte[] booleanToBytes(boolean value) throws SerializationException {

        try {
            // Emits a single byte, 1 or 0, which bytesToBoolean reads back as the same value.
            if(value) {
                return new byte[]{(byte)1};
            }else{
                return new byte[]{(byte)0};
            }

        } catch (Exception ex) {

            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR,
                    "Serialization error", ex);

            throw new SerializationException(errorInfo);
        }
    }
}
