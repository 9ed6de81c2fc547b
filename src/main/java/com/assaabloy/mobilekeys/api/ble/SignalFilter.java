package com.assaabloy.mobilekeys.api.ble;

/**
 * Smooths a reader's signal strength: takes each reading and gives the value to go by.
 */
public interface SignalFilter {

    /**
     * Keeps its history across calls, so one filter serves one reader only.
     */
    int filter(int rssi);
}
