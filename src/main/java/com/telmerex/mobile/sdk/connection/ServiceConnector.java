package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.bluetooth2.BluetoothReader;

/**
 * The GATT side of the BLE engine: it puts services on and off the air and connects to readers.
 */
public interface ServiceConnector {

    void setListener(DeviceListener listener);

    boolean isReady();

    boolean addService(BleService service);

    boolean removeService(BleService service);

    boolean connect(BluetoothReader reader);

    boolean disconnect(BluetoothReader reader);
}
