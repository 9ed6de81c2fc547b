package com.zalberix.android.app.mobilekeys;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;

/**
 * The opening trigger that MobileKeyModule adds to the scan's root trigger while closest-lock
 * opening is on. It opens over BLE only, as an OpeningTrigger does by default, and keeps the module
 * as the listener for whether a lock is in range.
 */
public class ClosestLockTrigger implements OpeningTrigger {
    private final LockEventListener lockEventListener;

    public ClosestLockTrigger(LockEventListener lockEventListener) {
        this.lockEventListener = lockEventListener;
    }

    public interface LockEventListener {
        void onLockInRange(boolean inRange);
    }
}
