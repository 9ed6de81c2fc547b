package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening attempt ended on the phone's side.
 */
public enum OpeningStatus {
    SUCCESS,
    /**
     * Any attempt that did not succeed; no finer reason is given here.
     */
    FAILED
}
