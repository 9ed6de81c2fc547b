package com.zalberix.android.app.mobilekeys;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;

/**
 * Opening trigger that MobileKeyModule adds to the scan's root trigger while closest-lock opening
 * is on; it tells its listener whether a lock is in range.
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
