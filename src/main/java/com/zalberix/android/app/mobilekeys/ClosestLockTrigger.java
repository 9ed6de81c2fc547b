package com.zalberix.android.app.mobilekeys;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.List;

/**
 * The opening trigger that MobileKeyModule adds to the scan's root trigger while closest-lock
 * opening is on: of the locks in proximity it opens the closest (the strongest signal), over BLE
 * only, and tells its listener whether a lock is in range.
 */
public class ClosestLockTrigger implements OpeningTrigger {

    private final LockEventListener lockEventListener;

    public ClosestLockTrigger(LockEventListener lockEventListener) {
        this.lockEventListener = lockEventListener;
    }

    @Override
    public OpeningType openingFor(Reader reader, List<Reader> readersInProximity) {
        // This is reported on every call, so the listener hears false once no lock is left in
        // proximity.
        lockEventListener.onLockInRange(!readersInProximity.isEmpty());
        // Only the list's first reader, taken as the closest, gets PROXIMITY; any other reader, or
        // an empty list, gets null.
        return !readersInProximity.isEmpty() && readersInProximity.get(0).equals(reader) ? OpeningType.PROXIMITY : null;
    }

    public interface LockEventListener {
        void onLockInRange(boolean inRange);
    }
}
