/*
 * Manages one GATT connection to a peripheral. connect opens it, and the GATT callback records the
 * link state, starts service discovery and posts each event to the peripheral callback through the
 * central. setNotify and writeCharacteristic queue commands: enqueue starts one if none is
 * running, and each descriptor or characteristic write completion calls next to start the
 * following one. A disconnect or an error status clears the queue, closes the GATT and reports to
 * the central. The queue and busy are guarded by the commands lock.
 */
package com.miviza.okdrksdk.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * One BLE peripheral found by a BluetoothCentral. GATT operations run one at a time from a queue,
 * each one started when the previous one has completed, as Android's GATT client requires.
 */
public class BluetoothPeripheral {
    /**
     * The standard Client Characteristic Configuration descriptor, which setNotify writes to
     * switch notifications on the peripheral.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final BluetoothDevice device;
    private final String name;
    private final BluetoothCentral central;
    private final Queue<Runnable> commands = new ArrayDeque<>();
    private BluetoothPeripheralCallback callback;
    private BluetoothGatt gatt;
    private boolean connected;
    /**
     * True from the moment a command is taken from the queue until next finds the queue empty.
     */
    private boolean busy;
    /**
     * Set by a write command just before its GATT call and read back when that write completes.
     */
    private byte[] writing;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only a successful connect counts; a CONNECTED state with an error status falls
            // through to the teardown branch.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                central.connected(BluetoothPeripheral.this);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Captured before the reset, so the central is told whether this link had reported
                // connected.
                boolean wasConnected = connected;
                connected = false;
                // Without resetting busy, enqueue would never start a command again on a later
                // connection.
                synchronized (commands) {
                    commands.clear();
                    busy = false;
                }
                // Once gatt is null, setNotify and writeCharacteristic return false and getService
                // returns null.
                g.close();
                gatt = null;
                central.disconnected(BluetoothPeripheral.this, wasConnected, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            central.post(() -> callback.onServicesDiscovered(BluetoothPeripheral.this));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            central.post(() -> callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), status));
            // Starts the next queued command; without it, busy would stay true and nothing queued
            // later would run.
            next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Copied first, because a later command may overwrite writing before the posted
            // runnable runs.
            byte[] value = writing;
            central.post(() -> callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status));
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            update(characteristic, characteristic.getValue());
        }

        // Both overloads end in update; this one takes the value from its parameter, and the other
        // reads it from the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            update(characteristic, value);
        }
    };

    BluetoothPeripheral(Context context, BluetoothDevice device, String name, BluetoothCentral central) {
        this.context = context;
        this.device = device;
        this.name = name;
        this.central = central;
    }

    private void update(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications are always reported with GATT_SUCCESS.
        central.post(() -> callback.onCharacteristicUpdate(this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
    }

    private void enqueue(Runnable command) {
        synchronized (commands) {
            commands.add(command);
            // busy is tested and set inside the lock, so two concurrent callers cannot both start
            // a command.
            if (busy) return;
            busy = true;
        }
        // Runs outside the lock, so the GATT call and any chained next do not hold it.
        next();
    }

    /** Runs the next queued command; a command whose GATT call is refused moves on at once. */
    private void next() {
        Runnable command;
        synchronized (commands) {
            command = commands.poll();
            busy = command != null;
        }
        // A refused GATT call calls next from inside run. With three refused writes queued, each
        // runs in turn until the queue is empty and busy is false.
        if (command != null) command.run();
    }

    void connect(BluetoothPeripheralCallback peripheralCallback) {
        callback = peripheralCallback;
        // Uses a direct (not auto) LE connection; the events arrive on gattCallback.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        // Only requests the disconnect; cleanup happens when onConnectionStateChange reports it.
        if (gatt != null) gatt.disconnect();
    }

    /** The name the peripheral advertised. */
    public String getName() {
        return name;
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        return gatt == null ? null : gatt.getService(serviceUuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** Turns notifications on or off, locally and in the characteristic's configuration descriptor. */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCC_DESCRIPTOR);
        // Returns true once the change is queued; the result comes later through
        // onNotificationStateUpdate.
        if (gatt == null || descriptor == null) return false;
        enqueue(() -> {
            // Enables delivery on this device, while the descriptor write tells the peripheral to
            // send.
            gatt.setCharacteristicNotification(characteristic, enable);
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) next();
        });
        return true;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (gatt == null || characteristic == null) return false;
        enqueue(() -> {
            writing = value;
            characteristic.setWriteType(writeType);
            characteristic.setValue(value);
            // The write type is applied per call, so queued writes may each use a different one.
            if (!gatt.writeCharacteristic(characteristic)) next();
        });
        return true;
    }
}
