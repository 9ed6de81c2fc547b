package com.telmerex.mobile.sdk.impl;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An LC reader as the plugin meets it over BLE through Robolectric's shadows. It advertises the
 * telmerex service of a mobile app id with its manufacturer TLV (connectable, payload AABB), takes
 * the phone's GATT connection and, in its read characteristic, asks for LC messages (80 10 00 00)
 * until an answer carries one; then it asks nothing more and the phone lets it go. It keeps the
 * phone's answers in hex.
 */
class PlayedReader {
    private static final UUID READ = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    private static final UUID WRITE = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");

    final List<String> answers = new ArrayList<>();
    private final BluetoothDevice device;
    private final UUID service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic request;
    private BluetoothGattCallback phone;

    /**
     * For mobileAppId 7 the service is 00000007-0001-1110-8000-E83935499F35; an id above
     * 0xFFFFFFFF would need more than eight digits.
     */
    PlayedReader(String address, long mobileAppId) {
        // the service of a mobile app id for a phone in the central role: id, 0001, role 11, mode 10
        service = UUID.fromString(String.format("%08X-0001-1110-8000-E83935499F35", mobileAppId));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    void advertise(int rssi) {
        // 30 bytes hold two structures: 18 for the 128-bit service UUID (17, 0x07, 16 bytes) and
        // 12 for manufacturer data (length 11, 0xFF, ID 5B 0A and 9 bytes). Together they fit a
        // 31-byte legacy advertisement.
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put((byte) 17).put((byte) 0x07);
        byte[] uuid = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits()).array();
        // The UUID goes in little-endian, as advertisements carry it.
        for (int i = 15; i >= 0; i--) {
            record.put(uuid[i]);
        }
        // manufacturer 0x0A5B: 00, then TLV 01 (mode 0: connectable) and 02 (payload AA BB)
        record.put(new byte[]{11, (byte) 0xFF, 0x5B, 0x0A, 0x00, 0x01, 0x01, 0x00, 0x02, 0x02, (byte) 0xAA, (byte) 0xBB});
        // A nonzero timestamp, in nanoseconds, is given, so the scan result has a time at which
        // the reader was seen.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 1_000_000L);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The callbacks are copied first, because a callback may stop the scan while the list is
        // being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void connected(BluetoothGatt gatt) {
        // The phone's callback is saved before Listening takes its place; Listening forwards every
        // event to it.
        phone = shadowOf(gatt).getGattCallback();
        BluetoothGattService lc = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        request = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The phone reads this value as the reader's request; an empty value means the reader asks
        // nothing more.
        request.setValue(new byte[]{(byte) 0x80, 0x10, 0x00, 0x00});
        lc.addCharacteristic(request);
        lc.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(lc);
        shadowOf(gatt).setGattCallback(new Listening());
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps each byte two hex digits; 0xFF prints FF.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /** The phone's GATT callback, with the reader hearing what the phone writes. */
    private class Listening extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // This is the read callback that carries the value; the phone receives the value as
            // the reader passes it.
            phone.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] answer = characteristic.getValue();
            answers.add(hex(answer));
            // A two-byte answer is only a status word such as 9000, so polling goes on. A longer
            // one carries an LC message, so the request is cleared.
            if (answer.length > 2) {
                request.setValue(new byte[0]);
            }
            // The request is cleared before the phone hears the write, so its next read already
            // finds it empty.
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
