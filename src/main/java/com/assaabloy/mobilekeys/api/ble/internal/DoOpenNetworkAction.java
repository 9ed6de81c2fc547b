package com.assaabloy.mobilekeys.api.ble.internal;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * Opens a reader over the network instead of BLE.
 */
public interface DoOpenNetworkAction {

    /**
     * The mediator passes an action that ignores all three arguments.
     */
    void run(Reader reader, OpeningType openingType, boolean fallbackToBle);
}
