package com.telmerex.mobile.sdk.callback;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.ble2.TelmerexService;
import com.telmerex.mobile.sdk.device.BleDevice;
import com.telmerex.mobile.sdk.status.ErrorInfo;
import com.telmerex.mobile.sdk.status.LibEvent;

import java.util.UUID;

public interface ReaderCallback {
    public void onScanResult(BleDevice bleDevice, SparseArray sparseArray, boolean z, long j, int i, int i2, UUID uuid, BluetoothDevice bluetoothDevice);

    public void onDeviceConnected(UUID uuid, BleDevice bleDevice);

    public void onDeviceDisconnected(UUID uuid, BleDevice bleDevice);

    public void onReaderInfo(BleDevice bleDevice, LibEvent libEvent);

    public byte[] readData(TelmerexService telmerexService, byte[] bArr, UUID uuid);

    public void onError(UUID uuid, BleDevice bleDevice, ErrorInfo errorInfo, String str);

    public void closeConnection(TelmerexService telmerexService);

    public void setNotify(TelmerexService telmerexService, boolean z);

    public void writeData(TelmerexService telmerexService, byte[] bArr, UUID uuid);
}
