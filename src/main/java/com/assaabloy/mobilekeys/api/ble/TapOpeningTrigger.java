package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/**
 * Opens a reader when the phone is held to it (a proximity opening), over BLE.
 */
public class TapOpeningTrigger implements OpeningTrigger {

    /** The decision rests on the reader's signal alone, so the context is not kept. */
    public TapOpeningTrigger(Context context) {
    }
}
