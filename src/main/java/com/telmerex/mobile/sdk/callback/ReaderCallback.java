package com.telmerex.mobile.sdk.callback;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.blestate.BleFailureReason;
import com.telmerex.mobile.sdk.blestate.BleState;
import com.telmerex.mobile.sdk.lib.BleDevice;

import java.util.UUID;

/**
 * What the BLE engine tells its user: readers scanned, connected and lost, a reader writing or
 * reading (a request to answer), a service going on (subscribed) or off, and role states.
 */
public interface ReaderCallback {
    /**
     * The SparseArray is raw, so entry types are unchecked and callers must cast them.
     */
    public void onScanResult(BleDevice bleDevice, SparseArray scanRecord, boolean isScanRecordPayloadValid, long scanTimestamp, int scanSignalStrength, int scanFlags, UUID uuid, BluetoothDevice bluetoothDevice);

    public void onDeviceConnected(UUID uuid, BleDevice bleDevice);

    public void onDeviceDisconnected(UUID uuid, BleDevice bleDevice);

    public void onStateChanged(BleDevice bleDevice, BleState bleState);

    /**
     * A reader reading is a request to answer: the returned array is the reply handed back to the
     * engine.
     */
    public byte[] onCharacteristicRead(BleService service, byte[] value, UUID uuid);

    public void onError(UUID uuid, BleDevice bleDevice, BleFailureReason reason, String infoMsg);

    public void onCharacteristicSubscribed(BleService service);

    public void onCharacteristicUnsubscribed(BleService service, boolean removed);

    /**
     * Unlike onCharacteristicRead this returns nothing, so a reader's write gets no reply data
     * from here.
     */
    public void onCharacteristicWrite(BleService service, byte[] value, UUID uuid);
}
