/*
 * Scan results come in on scanCallback, which keeps one BluetoothPeripheral per device address, so
 * a device seen again reuses the same object. Each report to the app is posted to the Handler, so
 * the callback runs on that handler's thread. Peripherals report back through the package-private
 * post, connected and disconnected, which also go through the same handler. Scanning and the LE
 * scanner both depend on Bluetooth being on at the moment of the call.
 */
package com.miviza.okdrksdk.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE central over Android's Bluetooth API: scans for peripherals by advertised name, connects to
 * them and reports to its BluetoothCentralCallback on the given Handler.
 */
public class BluetoothCentral {
    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    /**
     * Kept as one field because stopScan must pass Android the same callback object that startScan
     * received.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The first sighting creates the peripheral with the name from that scan record; later
            // results for the same address keep the first name.
            String address = result.getDevice().getAddress();
            BluetoothPeripheral peripheral = peripherals.get(address);
            if (peripheral == null) {
                // A result without a scan record gives the peripheral a null name.
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                peripheral = new BluetoothPeripheral(context, result.getDevice(), name, BluetoothCentral.this);
                peripherals.put(address, peripheral);
            }
            final BluetoothPeripheral found = peripheral;
            // found is a final copy for the lambda, and the app callback runs later on the
            // handler, not on the scan thread.
            handler.post(() -> callback.onDiscoveredPeripheral(found, result));
        }
    };

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Null when the system has no Bluetooth service.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = adapter();
        // Null when there is no adapter or the adapter is off; callers treat null as Bluetooth
        // being unavailable.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * A short classic discovery, started and cancelled at once, so that a pairing request shows as
     * a dialog rather than as a notification.
     */
    public void startPairingPopupHack() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.startDiscovery();
            // The discovery runs for 1000 ms before the handler cancels it.
            handler.postDelayed(adapter::cancelDiscovery, 1000);
        }
    }

    /**
     * Scans for peripherals advertising one of the names; with Bluetooth off nothing is found.
     */
    public void scanForPeripheralsWithNames(String[] names) {
        BluetoothLeScanner scanner = scanner();
        // With no scanner, the method returns without any callback.
        if (scanner == null) return;
        List<ScanFilter> filters = new ArrayList<>();
        for (String name : names) {
            // Each filter matches an exact device name, and a result matching any one filter is
            // reported; an empty array gives no filters, so every advertiser is reported.
            filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        }
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // onScannedStop is posted even when Bluetooth was off and nothing was stopped.
        handler.post(callback::onScannedStop);
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.disconnect();
    }

    /**
     * Lets peripherals run their work on the same handler as the central's callbacks.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void connected(BluetoothPeripheral peripheral) {
        handler.post(() -> callback.onConnectedPeripheral(peripheral));
    }

    /**
     * wasConnected chooses the report: a lost link gives onDisconnectedPeripheral, while a
     * connection that never came up gives onConnectionFailed, each with the same status.
     */
    void disconnected(BluetoothPeripheral peripheral, boolean wasConnected, int status) {
        handler.post(() -> {
            if (wasConnected) {
                callback.onDisconnectedPeripheral(peripheral, status);
            } else {
                callback.onConnectionFailed(peripheral, status);
            }
        });
    }
}
