/*
 * Android's GATT callbacks arrive off the service's thread, so each is posted onto the service's
 * handler. This class therefore reads and writes the service's gatt, state and characteristic
 * fields only on that thread. A connect starts service discovery. Found characteristics lead to
 * the service's setup. A successful CCCD write brings IDLE and onConnected. Each frame write
 * either sends the next fragment or ends TX. Each notification goes to onDataReceived.
 */
package com.zallania.alv2core.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Date;

/**
 * The lock connection's GATT events, handed to the service on its handler's thread: connected
 * (services are discovered), services found (the write and notify characteristics), the CCCD
 * written (the link is ready), a frame written (the next one, or wait for the answer), a
 * notification (a frame received) and disconnected (the service stops).
 */
class BleGattCallback extends BluetoothGattCallback {
    private final BaseBleService service;

    BleGattCallback(BaseBleService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        service.handler.post(() -> {
            service.gatt = gatt;
            // Only a connect the service is waiting for goes on; a connect in any other state is
            // dropped by disconnecting at once.
            if (newState == BluetoothProfile.STATE_CONNECTED && service.state == BleState.WAIT_CONNECT) {
                service.setState(BleState.WAIT_DISCOVER);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.disconnect();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The closed gatt is cleared so no later step uses it; the room id and time go
                // into statics that outlive this service instance.
                gatt.close();
                service.gatt = null;
                BaseBleService.lastDeviceId = service.scanResult.roomId;
                BaseBleService.lastScanTime = new Date();
                service.setState(BleState.DISC);
                service.stopSelf();
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        service.handler.post(() -> {
            // If several services carry the notify characteristic, the last one found supplies
            // both characteristics.
            for (BluetoothGattService gattService : gatt.getServices()) {
                if (gattService.getCharacteristic(BaseBleService.notifyCharUuid) != null) {
                    service.writeCharacteristic = gattService.getCharacteristic(BaseBleService.writeCharUuid);
                    service.notifyCharacteristic = gattService.getCharacteristic(BaseBleService.notifyCharUuid);
                }
            }
            if (service.notifyCharacteristic == null || service.writeCharacteristic == null) {
                service.stopOrDisconnect();
                return;
            }
            service.onServicesDiscovered();
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        service.handler.post(() -> {
            // Only the CCCD write awaited during setup counts; any other descriptor result is
            // ignored.
            if (service.state != BleState.WAIT_UPDATE_CCCD) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                service.stopOrDisconnect();
                return;
            }
            service.lastActivityTime = new Date();
            service.setState(BleState.IDLE);
            service.onConnected();
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        service.handler.post(() -> {
            // Cleared before the state check, so a write that finishes after TX ended still frees
            // the next write.
            service.writePending = false;
            if (service.state != BleState.TX) {
                return;
            }
            service.lastActivityTime = new Date();
            // More fragments remain while txSeq is at most the fragment count; with a count of 3,
            // txSeq 3 sends again and txSeq 4 sets TX_END.
            if (service.txSeq <= service.getFragmentCount()) {
                service.startWrite();
            } else {
                service.setState(BleState.TX_END);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Read before posting, since the characteristic's value can change with the next
        // notification before the handler runs.
        byte[] frame = characteristic.getValue();
        service.handler.post(() -> service.onDataReceived(frame));
    }
}
