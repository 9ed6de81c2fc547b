package com.assaabloy.mobilekeys.api.ble;

/**
 * Makes the filter that smooths the signal strength heard from one reader.
 */
public interface SignalFilterCreator {

    /**
     * Called once per reader id, so no two readers share a filter's history.
     */
    SignalFilter createFilter(String readerId);
}
