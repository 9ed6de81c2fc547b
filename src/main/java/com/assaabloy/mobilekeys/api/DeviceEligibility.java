package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import java.util.Set;

/**
 * Which ways of opening this device is known to support.
 */
public interface DeviceEligibility {

    boolean bleVerified();

    boolean nfcVerified();

    RssiSensitivity recommendedRssiSensitivity();

    boolean supportsSeamless();

    boolean supportsTap();

    boolean supportsTwistAndGo();

    /**
     * The BLE opening types verified on this device, each listed once.
     */
    Set<OpeningType> verifiedBleOpeningTypes();
}
