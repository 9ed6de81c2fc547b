package com.assaabloy.mobilekeys.api.ble;

/**
 * How the phone meets readers over BLE: it scans for them (central), advertises to them
 * (peripheral), or both.
 */
public enum BluetoothMode {
    CENTRAL(true, false),
    PERIPHERAL(false, true),
    /**
     * DUAL sets both flags, so it needs every permission either mode needs.
     */
    DUAL(true, true);

    public final boolean central;
    public final boolean peripheral;

    BluetoothMode(boolean central, boolean peripheral) {
        this.central = central;
        this.peripheral = peripheral;
    }
}
