/*
 * Holds which RF interfaces the phone supports as three fixed flags, and packs them into one
 * integer bitmask.
 */
package com.telmerex.mobile.sdk.model;

/**
 * The RF interfaces the phone supports.
 */
public class CardInfo {

    private final boolean nfcHceEnabled;
    private final boolean bleCentralEnabled;
    private final boolean blePeripheralEnabled;

    public CardInfo(boolean nfcHceEnabled, boolean bleCentralEnabled, boolean blePeripheralEnabled) {
        this.nfcHceEnabled = nfcHceEnabled;
        this.bleCentralEnabled = bleCentralEnabled;
        this.blePeripheralEnabled = blePeripheralEnabled;
    }

    public boolean isNfcHceEnabled() {
        return nfcHceEnabled;
    }

    public boolean isBleCentralEnabled() {
        return bleCentralEnabled;
    }

    public boolean isBlePeripheralEnabled() {
        return blePeripheralEnabled;
    }

    /**
     * One bit per interface: 1 NFC HCE, 2 BLE central, 4 BLE peripheral.
     */
    public static int serialize(CardInfo info) {
        // Example: HCE and BLE peripheral on with central off gives 1 | 0 | 4 = 5; all off gives
        // 0.
        return (info.nfcHceEnabled ? 1 : 0) | (info.bleCentralEnabled ? 2 : 0) | (info.blePeripheralEnabled ? 4 : 0);
    }
}
