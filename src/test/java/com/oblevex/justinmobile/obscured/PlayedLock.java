package com.oblevex.justinmobile.obscured;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A lock as the SDK meets it through Robolectric's Bluetooth shadows: it advertises, takes the GATT
 * connection, answers the version read and then plays protocol "0100" (IDD and access token, nonce,
 * signed nonce, result with audit) or "0200" (READ TAG, WRITE TAG of the audit, CLOSE, then it
 * disconnects). It keeps what the phone wrote.
 */
public class PlayedLock {
    static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    static final UUID INDICATE = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    static final UUID WRITE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    /**
     * Each constant is one repeated byte, so it can be recognised in the hex of writes and audits.
     */
    static final byte[] IDD_AND_AT = bytes(0x11, 12);
    static final byte[] SIGNING_KEY = bytes(0x22, 16);
    static final byte[] KN = bytes(0x33, 16);
    static final byte[] NONCE = bytes(0x44, 16);
    static final byte[] AUDIT_DATA = bytes(0x55, 16);
    static final byte[] AUDIT_KEY_BLOCK = bytes(0x66, 13);
    static final byte[] INSTALLATION_ID = {1, 2, 3, 4, 5, 6, 7, 8};
    static final byte[] UNIT_ID = {0, 0, 1, 1};

    final BluetoothDevice device;
    public final List<String> written = new ArrayList<>();
    private final String version;
    private final boolean answers;
    private final byte result;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic indicate;
    /** When set, the version info the lock answers with instead of its own. */
    byte[] versionOverride;

    /** version "0100" or "0200"; result is the lock's verdict (1 accepted); answers false: it never connects. */
    public PlayedLock(String address, String version, byte result, boolean answers) {
        this.version = version;
        this.result = result;
        this.answers = answers;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        // Every connectGatt to this address lands in connected().
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    static byte[] bytes(int value, int count) {
        byte[] bytes = new byte[count];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** A private, primitive BER-TLV field with a short tag and length. */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0xC0 sets the private class with the constructed bit clear. The tag takes the low five
        // bits, so it must stay below 31, and values must stay under 128 bytes for the single
        // length byte.
        out.write(0xC0 | tag);
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** The key data the host holds for this lock: IDD and token, signing key, kN, one readable room tag. */
    public static byte[] keyData() {
        // The room entry is a 0x05 byte, then a tag-5 field holding "ROOM-101". A 0200 lock
        // expects the phone to write 00 followed by that text.
        byte[] room = concat(new byte[]{0x05}, tlv(5, "ROOM-101".getBytes()));
        return concat(tlv(0, IDD_AND_AT), tlv(1, SIGNING_KEY), tlv(2, KN), tlv(3, room));
    }

    /** Sends one advertisement to the running scans: a legacy lock ("0100") or one with its proximity packet. */
    public void advertise(int rssi) {
        byte[] record;
        if (version.equals("0100")) {
            // Advertising data carries a 128-bit UUID little-endian, hence the reversal. 17 counts
            // the type byte 0x07 (complete list of 128-bit service UUIDs) plus 16.
            byte[] uuid = concat(ByteUtils.INSTANCE.longToBytes(SERVICE.getMostSignificantBits()),
                    ByteUtils.INSTANCE.longToBytes(SERVICE.getLeastSignificantBits()));
            byte[] littleEndian = new byte[16];
            for (int i = 0; i < 16; i++) littleEndian[i] = uuid[15 - i];
            record = concat(new byte[]{17, 0x07}, littleEndian);
        } else {
            // This is manufacturer-specific data (type 0xFF), five bytes including the type.
            record = new byte[]{5, (byte) 0xFF, 0x34, 0x12, 0x01, 0x00};
        }
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The callbacks are iterated over a copy, since a callback may stop its scan and change
        // the list during the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
        }
    }

    private void connected(BluetoothGatt gatt) {
        // A lock that does not answer leaves the connection pending and never reports a state
        // change.
        if (!answers) return;
        this.gatt = gatt;
        phone = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        indicate = new BluetoothGattCharacteristic(INDICATE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        // 0x2902 is the Client Characteristic Configuration descriptor. The phone writes it to
        // turn indications on, which reaches indicationsOn().
        indicate.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(indicate);
        service.addCharacteristic(write);
        // "01", the version little-endian, and for "0200" the installation and unit IDs
        byte[] versionInfo = version.equals("0100") ? new byte[]{0x01, 0x00, 0x01}
                : concat(new byte[]{0x01, 0x00, 0x02}, tlv(0, INSTALLATION_ID), tlv(1, UNIT_ID));
        indicate.setValue(versionOverride != null ? versionOverride : versionInfo);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(indicate);
        // The phone's callback was taken first, and Listening forwards every event to it while
        // watching the writes.
        shadowOf(gatt).setGattCallback(new Listening());
        // The connection is posted so it arrives after connectGatt has returned, as a real stack
        // would deliver it.
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void indicate(byte[] value) {
        // Answers are posted so they follow the write callback instead of nesting inside it.
        main.post(() -> {
            indicate.setValue(value);
            phone.onCharacteristicChanged(gatt, indicate);
        });
    }

    private static byte[] decrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // With no padding, data must be a whole number of 16-byte blocks. The IV is all 0xFF.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes(0xFF, 16)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the lock does once the phone's indications are on (v0200: it starts the commands). */
    private void indicationsOn() {
        // The lock starts the 0200 exchange only once indications are on, so the phone can receive
        // this.
        if (version.equals("0200")) indicate(new byte[]{0x02, 0x05});
    }

    /** The lock's answer to each write of the phone (v0200: the first write is the app protocol). */
    private void wrote(byte[] value) {
        // For 0200, writes are counted, including this one: 1 is the app protocol, 2 the READ TAG
        // answer, 3 the audit acknowledgement, and 4 the CLOSE, which is followed by a
        // disconnection.
        written.add(ByteUtils.INSTANCE.bytesToHex(value));
        if (version.equals("0100")) {
            // Only an exact IDD and token gets the nonce (0x03). Only a 0x04 block that decrypts
            // to that nonce gets the result and audit (0x05). Anything else goes unanswered.
            if (value[0] == 0x02 && Arrays.equals(Arrays.copyOfRange(value, 1, value.length), IDD_AND_AT)) {
                indicate(concat(new byte[]{0x03}, NONCE));
            } else if (value[0] == 0x04 && Arrays.equals(decrypt(SIGNING_KEY, Arrays.copyOfRange(value, 1, value.length)), NONCE)) {
                indicate(concat(new byte[]{0x05, result}, tlv(1, AUDIT_DATA)));
            }
        } else if (written.size() == 2) {
            // the phone answered the READ TAG; the lock writes its audit: result, data block, key block
            indicate(concat(new byte[]{0x03, 0x0B, 0x00}, tlv(1, AUDIT_DATA), tlv(2, AUDIT_KEY_BLOCK)));
        } else if (written.size() == 3) {
            indicate(new byte[]{0x01, result});
        } else if (written.size() == 4) {
            main.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
        }
    }

    /** The phone's GATT callback, with the lock listening to what the phone writes. */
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
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicWrite(gatt, characteristic, status);
            // The write is forwarded before the lock reacts, so the phone sees its write complete
            // before the answer.
            wrote(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
            indicationsOn();
        }
    }
}
