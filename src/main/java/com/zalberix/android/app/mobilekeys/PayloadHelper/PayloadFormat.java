/*
 * Maps the format byte that starts a payload to a constant; fromValue checks every constant and
 * returns the match, or Unknown when none matches.
 */
package com.zalberix.android.app.mobilekeys.PayloadHelper;

public enum PayloadFormat {
    Standard(0x01),
    Unknown(-1);

    private final int value;

    PayloadFormat(int i) {
        this.value = i;
    }

    public static PayloadFormat fromValue(int value) {
        PayloadFormat payloadFormat = Unknown;

        for (PayloadFormat pf : PayloadFormat.values() ) {
            if (pf.value == value) {
                payloadFormat = pf;
            }
        }

        return payloadFormat;
    }

}
