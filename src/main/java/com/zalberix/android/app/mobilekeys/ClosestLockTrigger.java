package com.zalberix.android.app.mobilekeys;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;

/**
 * The opening trigger that MobileKeyModule adds to the scan's root trigger while closest-lock
 * opening is on. It opens over BLE only, as an OpeningTrigger does by default. The SDK reports no
 * lock-in-range event to a trigger, so the listener is not kept.
 */
public class ClosestLockTrigger implements OpeningTrigger {

    public ClosestLockTrigger(LockEventListener lockEventListener) {
    }

    public interface LockEventListener {
        void onLockInRange(boolean inRange);
    }
}
