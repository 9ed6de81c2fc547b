package com.assaabloy.mobilekeys.api.ble;

/**
 * How heard readers are judged: by default a reader's signal is the mean of its last three
 * readings.
 */
public final class ReaderScanningParams {

    private static final int READINGS = 3;

    public SignalFilterCreator getSignalFilterCreator() {
        // Each call makes a new filter with its own history. The reader id is not used.
        return readerId -> new SignalFilter() {
            private final int[] readings = new int[READINGS];
            private int count;

            @Override
            public int filter(int rssi) {
                // The oldest slot is overwritten. Readings -60, -70, -80, -50 leave -50, -70, -80,
                // and integer division gives -200 / 3 = -66.
                readings[count++ % READINGS] = rssi;
                // Before three readings only those heard count, so the first result is that
                // reading itself.
                int heard = Math.min(count, READINGS);
                int sum = 0;
                for (int i = 0; i < heard; i++) {
                    sum += readings[i];
                }
                return sum / heard;
            }
        };
    }
}
