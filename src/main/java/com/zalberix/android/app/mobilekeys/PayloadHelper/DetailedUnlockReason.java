package com.zalberix.android.app.mobilekeys.PayloadHelper;

/**
 * Why a lock opened, read from byte 9 of a standard payload; a value with no matching constant maps
 * to NotApplicable.
 */
public enum DetailedUnlockReason {
    NotApplicable(-1);

    private final int value;

    DetailedUnlockReason(int i) {
        this.value = i;
    }

    public static DetailedUnlockReason fromValue(int value) {
        // With NotApplicable the only constant, every value maps to it, -1 included.
        DetailedUnlockReason reason = NotApplicable;

        for (DetailedUnlockReason r : DetailedUnlockReason.values()) {
            if (r.value == value) {
                reason = r;
            }
        }

        return reason;
    }
}
