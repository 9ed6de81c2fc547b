package com.zalberix.android.app.mobilekeys.PayloadHelper;

public abstract class PayloadParser {

    /**
     * Reads the byte at index 9 as a hex number; a payload that is too short or not in the
     * standard format yields NotApplicable.
     */
    public static DetailedDidNotUnlockReason parseKind(byte[] payloadData) {
        DetailedDidNotUnlockReason detailedDidNotUnlockReason = DetailedDidNotUnlockReason.NotApplicable;
        String unlockKindWithFormat = extractField(payloadData, 9, 1);
        if (unlockKindWithFormat.length() > 0) {
            detailedDidNotUnlockReason = DetailedDidNotUnlockReason.fromValue(Integer.parseInt(unlockKindWithFormat, 16));
        }

        return detailedDidNotUnlockReason;
    }

    /**
     * Reads the same byte as parseKind, interpreted as an unlock reason instead of a
     * did-not-unlock reason.
     */
    public static DetailedUnlockReason parseStatus(byte[] payloadData) {
        DetailedUnlockReason detailedUnlockReason = DetailedUnlockReason.NotApplicable;
        String unlockKindWithFormat = extractField(payloadData, 9, 1);
        if (unlockKindWithFormat.length() > 0) {
            detailedUnlockReason = DetailedUnlockReason.fromValue(Integer.parseInt(unlockKindWithFormat, 16));
        }
        return detailedUnlockReason;
    }

    public static Boolean hasPayload(byte[] payloadData) {
        return payloadData.length > 0;
    }

    /**
     * An empty payload returns false before any parsing is attempted.
     */
    public static  Boolean hasStandardFlag(byte[] payloadData) {
        Boolean result = false;

        if (!hasPayload(payloadData)) {
             return false;
        }

        // Byte 1's two hex digits are parsed as hex; a payload that is too short or not in the
        // standard format yields "" and counts as not set.
        String standardFlag = extractField(payloadData, 1, 1);
        if (standardFlag.length() > 0 && Integer.parseInt(standardFlag, 16) > 0) {
            result = true;
        }


        return result;
    }

    private static String toHex( byte[] bytes )
    {
        String result = "";
        for( int i = 0; i < bytes.length; i++ )
        {
            // Each byte becomes exactly two lowercase hex digits, so byte index n starts at
            // character 2n.
            result += String.format( "%02x", bytes[ i ] );
        }
        return result;
    }

    // Returns the hex of the given byte range, or "" when the payload is too short or not in the standard format
    private static String extractField(byte[] payloadData, int beginHexIndex, int length) {
        String payloadHexString = toHex(payloadData);

        int start = beginHexIndex * 2;

        PayloadFormat payloadFormat = PayloadFormat.Unknown;

        // Byte 0 is the format marker and is read only when the requested range fits, so a short
        // payload stays Unknown and returns "".
        if (payloadHexString.length() >= start + (length * 2)) {
            String payloadFormatString = payloadHexString.substring(0, 2);
            if (payloadFormatString.length() > 0) {
                // The marker's hex digits are parsed as hex, matching the marker's byte value.
                payloadFormat = PayloadFormat.fromValue(Integer.parseInt(payloadFormatString, 16));
            }
        }

        String result = "";
        if (payloadFormat == PayloadFormat.Standard) {
            result = payloadHexString.substring(start, start + (length * 2));
        }

        return result;
    }

}
