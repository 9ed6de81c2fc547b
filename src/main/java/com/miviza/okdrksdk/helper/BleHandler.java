/*
 * Wraps one process-wide Bluetooth LE central. It scans for peripherals by advertised name for
 * scanTimeout milliseconds, then connects either on discovery or through connectDevices. On
 * service discovery it enables notifications on the notify characteristic. Notifications are
 * counted per connection: the first is stored as the nonce in hex, and later ones become
 * open/closed feedback and battery reports for the BleListener. sendPayload frames a hex payload
 * with a two-byte header and a little-endian CRC32 and writes it to the rx characteristic.
 * Connection state lives in static fields shared by every caller and is cleared by resetState
 * after disconnects and failures, so getInstance must be called first.
 */
package com.miviza.okdrksdk.helper;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.miviza.okdrksdk.blessed.BluetoothCentral;
import com.miviza.okdrksdk.blessed.BluetoothCentralCallback;
import com.miviza.okdrksdk.blessed.BluetoothPeripheral;
import com.miviza.okdrksdk.blessed.BluetoothPeripheralCallback;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

/**
 * Handles all Bluetooth related activity
 */
public class BleHandler implements Serializable {
    /**
     * Set only by onConnectedPeripheral and cleared by resetState; sendPayload and
     * disconnectDevice do nothing while it is null.
     */
    private static ConnectedPeripheral connectedPeripheral;
    private static final UUID OK_SERVICE_UUID = UUID.fromString("eee20001-5242-4c88-9e57-86b154322679");
    private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("eee20003-5242-4c88-9e57-86b154322679");
    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("eee20002-5242-4c88-9e57-86b154322679");
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * Delay passed to postDelayed in both scanDevices overloads; nothing in this class changes it.
     */
    private static int scanTimeout = 3000; // 3 seconds scanning, default
    /**
     * Notifications received on the notify characteristic since the last connect or reset; a count
     * of 1 marks the nonce and 3 marks a "closed" report.
     */
    private static int packetCount = 0;
    private static boolean haveNonce = false;
    /**
     * Static and set only once by getInstance, so a later listener is ignored while this one is
     * held; many paths skip their work when it is null.
     */
    private static BleListener callback;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BleHandler sSoleInstance;
    private final String TAG = BleHandler.class.getSimpleName();
    /**
     * Set by scanWithConnect and read in onDiscoveredPeripheral: when true, each matching
     * peripheral is connected instead of reported; resetState clears it.
     */
    private boolean connectOnFind = false;
    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        // Counts only notify-characteristic updates, and only while a listener is set. Example
        // after a connect: update 1 is stored as the nonce and triggers onNonce, update 2 reports
        // "opened", update 3 "closed", and update 4 and later "opened" again; the success flag
        // comes from isResponseSuccessful.
        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (callback != null) {
                if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) {
                    packetCount++;
                    if (packetCount == 1) {
                        //Nonce
                        try {
                            String nonce = parseNonce(value);
                            connectedPeripheral.setNonce(nonce);
                            callback.onNonce();
                        } catch (Exception e) {
                            // A failure here is only printed, so onNonce is not called and the
                            // count still moves past 1.
                            e.printStackTrace();
                        }
                    } else {
                        //Feedback
                        boolean success = isResponseSuccessful(value);
                        String reason = "";
                        if (packetCount == 3) {
                            reason = "closed";
                        } else {
                            reason = "opened";
                        }
                        callback.onFeedback(reason, success);
                    }
                }
            }
        }

        // A failed write cancels the connection, but only while a listener is set;
        // onDisconnectedPeripheral then clears the state.
        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (callback != null) {
                if (status != GATT_SUCCESS) {
                     disconnectDevice();
                }
            }
        }

        // Failing to enable notifications cancels the connection, since without them no nonce or
        // feedback reaches onCharacteristicUpdate.
        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            if (status != GATT_SUCCESS) {
                disconnectDevice();
            }
        }
        // Acts only when the expected service exists: it clears isOpen for the new session and
        // subscribes to the notify characteristic, whose result comes back through
        // onNotificationStateUpdate. Without the service nothing is enabled and the link stays up.
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            BluetoothGattService service = peripheral.getService(OK_SERVICE_UUID);
            if (service != null) {
                isOpen = false;
                BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
                peripheral.setNotify(characteristic, true);
            }
        }
    };
    /**
     * Sticky open flag: set by isResponseSuccessful on an open response, cleared only on service
     * discovery, and passed as text in onBatteryUpdate.
     */
    boolean isOpen = false;
    /**
     * Set by scanECUWithConnect so discoveries go to onEcuDeviceList; cleared by resetState.
     */
    private boolean isEcu = false;
    private BluetoothCentral central;
    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {
        // Resetting the counter here makes the first notification of this connection be read as
        // the nonce.
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            packetCount = 0;
        }

        // disconnectDevice acts only if a peripheral was recorded; the state is then cleared and
        // the failure is reported through onScanStopped.
        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {
            disconnectDevice();
            if (callback == null) return;
            resetState();
            callback.onScanStopped();
        }

        @Override
        public void onDisconnectedPeripheral(final BluetoothPeripheral peripheral, final int status) {
            // Only status 19 is passed on through onRetryCall; every disconnect clears the
            // connection state.
            if (status == 19) {
                callback.onRetryCall(status);
            }
            resetState();
        }

        // With connectOnFind, every peripheral found during the scan window gets a connect
        // request; otherwise each result goes to the ECU or plain device list, depending on isEcu.
        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            if (connectOnFind) {
                central.connectPeripheral(peripheral, peripheralCallback);
            } else {
                if (isEcu) {
                    callback.onEcuDeviceList(scanResult, peripheral);
                } else {
                    callback.onDeviceList(scanResult, peripheral);
                }
            }
        }

        @Override
        public void onScannedStop() {
            super.onScannedStop();
        }
    };

    /**
     * The scan is stopped after scanTimeout ms by a Handler bound to the calling thread's Looper,
     * so this must run on a thread that has one; this overload does not call onScanStopped.
     * Nothing happens without a central and a listener.
     */
    private void scanDevices(ArrayList<String> names) {
        if (central != null && callback != null) {
            String[] namesList = names.toArray(new String[names.size()]);
            central.startPairingPopupHack();
            central.scanForPeripheralsWithNames(namesList);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    central.stopScan();
                }
            }, scanTimeout);
        }
    }

    /**
     * Same as the list overload for a single name, but it also tells the listener when the timed
     * stop fires.
     */
    private void scanDevices(String name) {
        if (central != null && callback != null) {
            central.startPairingPopupHack();
            central.scanForPeripheralsWithNames(new String[]{name});
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    central.stopScan();
                    callback.onScanStopped();
                }
            }, scanTimeout);
        }
    }

    /**
     * Builds the central from the application context passed by getInstance; throws if an instance
     * already exists.
     */
    private BleHandler(Context context) {
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());

        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    //return hex string representation of a byte array
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Two hex digits per byte, high nibble first; masking with 0xFF drops sign extension.
            // Example: byte -1 gives v 255 and nibbles 15 and 15, so "ff"; byte 0x0a gives "0a".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the first integer field: if byte 1 has its top bit set, one extra length byte is
     * skipped, so the field tag sits at index 3, else at 2; the byte after the tag is its length.
     * Example: 30 44 02 20 ... gives startR 2, lengthR 32 and value bytes 4 to 35, printed as 64
     * zero-padded hex digits.
     */
    public static String extractR(byte[] signature) throws Exception {
        int startR = (signature[1] & 0x80) != 0 ? 3 : 2;
        int lengthR = signature[startR + 1];
        BigInteger r = new BigInteger(Arrays.copyOfRange(signature, startR + 2, startR + 2 + lengthR));
        return String.format("%064x", r);
    }

    /**
     * Skips the first field the same way as extractR, then reads the second field's length byte
     * and value. Example: with R at bytes 4 to 35, startS is 36, lengthS is signature[37] and the
     * value starts at 38.
     */
    public static String extractS(byte[] signature) throws Exception {
        int startR = (signature[1] & 0x80) != 0 ? 3 : 2;
        int lengthR = signature[startR + 1];
        int startS = startR + 2 + lengthR;
        int lengthS = signature[startS + 1];
        BigInteger s = new BigInteger(Arrays.copyOfRange(signature, startS + 2, startS + 2 + lengthS));
        return String.format("%064x", s);
    }

    /**
     * CRC32 over the bytes the hex string encodes. getValue keeps the checksum in the low 32 bits,
     * so bytes 4 to 7 of the big-endian long are taken and reversed to little-endian. Example:
     * 0x12345678 gives 12 34 56 78, reversed to 78 56 34 12, returned as "78563412", always 8 hex
     * chars.
     */
    private String getCrc(String content) {
        CRC32 crc = new CRC32();
        byte[] crcBytes = hexStringToByteArray(content);
        crc.update(crcBytes, 0, crcBytes.length);
        return (bytesToHex(reverse(Arrays.copyOfRange(longToBytes(crc.getValue()), 4, 8))));
    }

    /**
     * Lazily creates the single instance; the listener is stored only if none is held yet, so
     * later calls with a different listener still get the first one.
     */
    public static BleHandler getInstance(Context context, BleListener listener) {
        if (null == sSoleInstance) {
            synchronized (BleHandler.class) {
                if (null == sSoleInstance) {
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }
        if (callback == null) {
            callback = listener;
        }
        return sSoleInstance;
    }

    //convert string into byte array
    private static byte[] hexStringToByteArray(String s) {
        // Expects an even-length hex string; an odd length makes charAt(i + 1) throw. Example:
        // "0a1f" gives bytes 0x0a and 0x1f.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    //check payload response
    private boolean isResponseSuccessful(byte[] payload) {
        // Looks at the first 4 bytes (8 hex chars): two prefixes set isOpen, and two others report
        // the next 2 bytes as battery hex together with the current open flag. The result is that
        // flag, which stays true once set, so later reports of any kind return true until services
        // are rediscovered. A payload under 4 bytes makes substring throw.
        String hex = bytesToHex(payload);
        String sub = hex.substring(0, 8);
        if (sub.equals("03001180" + "") || sub.equals("03001280" + "")) {
            isOpen = true;
        } else if (sub.equals("03001100" + "") || sub.equals("03001200" + "")) {
            String battery = hex.substring(8, 12);
            callback.onBatteryUpdate(battery, isOpen + "");
        }
        return isOpen;
    }

    private byte[] longToBytes(long x) {
        // ByteBuffer writes big-endian by default, so the low 32 bits land in bytes 4 to 7.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    //placeholder, always returns an empty string
    private String parseBytes(byte[] bytes) {
        return "";
    }

    //parse lock nonce
    private String parseNonce(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /**
     * Clears the per-connection state only; isOpen and the listener are left as they are.
     */
    private void resetState() {
        packetCount = 0;
        haveNonce = false;
        connectOnFind = false;
        isEcu = false;
        connectedPeripheral = null;
    }

    //reverses a byte array
    private byte[] reverse(byte[] a) {
        // Works in place: the caller's array is changed and also returned.
        int i = 0;
        int j = a.length - 1;
        byte tmp;
        while (j > i) {
            tmp = a[j];
            a[j] = a[i];
            a[i] = tmp;
            j--;
            i++;
        }
        return a;
    }

    /**
     * The connection result arrives through onConnectedPeripheral, which sets connectedPeripheral.
     */
    public void connectDevices(BluetoothPeripheral peripheral, int pos, String name) {
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    /**
     * Only requests the cancel; the state is cleared later in onDisconnectedPeripheral.
     */
    public void disconnectDevice() {
        if (central != null && connectedPeripheral != null) {
            central.cancelConnection(connectedPeripheral.getPeripheral());
        }
    }

    public ConnectedPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }

    /**
     * Clears the state at once instead of waiting for the disconnect callback, then cancels.
     */
    public void resetAndDisconnect() {
        // keep the peripheral, resetState() clears it
        ConnectedPeripheral peripheralToDisconnect = connectedPeripheral;
        resetState();
        if (central != null && peripheralToDisconnect != null) {
            central.cancelConnection(peripheralToDisconnect.getPeripheral());
        }
    }

    /**
     * Sets only isEcu, so discoveries go to onEcuDeviceList; connecting is left to connectDevices.
     */
    public void scanECUWithConnect(ArrayList<String> names) {
        isEcu = true;
        scanDevices(names);
    }

    public void scan(String name) {
        scanDevices(name);
    }

    //starts a scan for devices with the given names
    public void scan(ArrayList<String> names) {
        scanDevices(names);
    }

    /**
     * Found peripherals are connected without any listing callback.
     */
    public void scanWithConnect(ArrayList<String> names) {
        connectOnFind = true;
        scanDevices(names);
    }

    /**
     * Unlike the timed stop in scan(String), this does not call onScanStopped.
     */
    public void stopScan() {
        if (central != null && callback != null) {
            central.stopScan();
        }
    }

    //sends payload to connected peripheral
    public void sendPayload(String payload) {
        // The payload is a hex string. Up to 288 hex chars (144 bytes), it goes in one write as
        // 0300 + payload + CRC; longer ones are split into 284 chars behind 0000, then the rest
        // plus CRC behind 0201. Example: 300 chars give a 144-byte first write and a 14-byte
        // second (2 header, 8 data, 4 CRC). The CRC covers the payload only.
        if (payload != null && payload.length() > 0) {
            if (connectedPeripheral != null && connectedPeripheral.getPeripheral() != null) {
                byte[] bytes;
                BluetoothGattCharacteristic characteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
                String crc = getCrc(payload);
                if (payload.length() > 288) {
                    bytes = hexStringToByteArray("0000" + payload.substring(0, 284));
                    byte[] bytes2 = hexStringToByteArray("0201" + payload.substring(284) + crc);
                    connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, bytes, WRITE_TYPE_DEFAULT);
                    connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, bytes2, WRITE_TYPE_DEFAULT);
                } else {
                    bytes = hexStringToByteArray("0300" + payload + crc);
                    connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, bytes, WRITE_TYPE_DEFAULT);
                }
            }
        }
        // Reports a missing connection to the listener through onScanStopped, including when the
        // payload was empty.
        if (connectedPeripheral == null && callback != null) {
            callback.onScanStopped();
        }
    }

    /**
     * Appends the two 64-hex-digit signature fields (128 chars) to the payload and frames the
     * result as the single-argument overload does, with the CRC taken over payload plus signature.
     * A signature that cannot be parsed drops the connection and reports onScanStopped.
     */
    public void sendPayload(String payload, byte[] signature) {
        if (payload != null && payload.length() > 0) {
            if (connectedPeripheral != null && connectedPeripheral.getPeripheral() != null) {
                byte[] bytes;
                BluetoothGattCharacteristic characteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
                try {
                    String r = extractR(signature);
                    String s = extractS(signature);
                    String fullSignature = r + s;
                    String content = payload + fullSignature;
                    String crc = getCrc(content);
                    if (content.length() > 288) {
                        bytes = hexStringToByteArray("0000" + content.substring(0, 284));
                        byte[] bytes2 = hexStringToByteArray("0201" + content.substring(284) + crc);
                        connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, bytes, WRITE_TYPE_DEFAULT);
                        connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, bytes2, WRITE_TYPE_DEFAULT);
                    } else {
                        bytes = hexStringToByteArray("0300" + content + crc);
                        connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, bytes, WRITE_TYPE_DEFAULT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resetAndDisconnect();
                    if (callback != null) {
                        callback.onScanStopped();
                    }
                }

            }
        }
        if (connectedPeripheral == null && callback != null) {
            callback.onScanStopped();
        }
    }
}
