package com.zalberix.android.app.mobilekeys.PayloadHelper;

/**
 * Why a lock did not open, read from byte 9 of a payload without the standard flag; a value with no
 * matching constant maps to NotApplicable.
 */
public enum DetailedDidNotUnlockReason {
    CardHasExpired(0x01),
    NotApplicable(-1);

    private final int value;

    DetailedDidNotUnlockReason(int i) {
        this.value = i;
    }

    public static DetailedDidNotUnlockReason fromValue(int value) {
        // Unmatched values stay NotApplicable: fromValue(1) gives CardHasExpired, and fromValue(2)
        // gives NotApplicable.
        DetailedDidNotUnlockReason reason = NotApplicable;

        for (DetailedDidNotUnlockReason r : DetailedDidNotUnlockReason.values()) {
            if (r.value == value) {
                reason = r;
            }
        }

        return reason;
    }
}
