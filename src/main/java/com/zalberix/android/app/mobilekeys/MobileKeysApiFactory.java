package com.zalberix.android.app.mobilekeys;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * Supplies the mobile keys SDK objects. MobileKeyModule casts the application context to this type
 * during initialisation and also implements it itself.
 */
public interface MobileKeysApiFactory {
    MobileKeys getMobileKeys();
    ReaderConnectionController getReaderConnectionController();
    ScanConfiguration getScanConfiguration();
}
