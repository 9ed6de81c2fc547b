/*
 * Runs the Bluetooth LE side of a background service: it scans advertisements, connects to a
 * matching device and exchanges framed messages with it over one write characteristic and one
 * notify characteristic. onLeScan picks a device through parseScanRecord and connects with a
 * BleGattCallback; onServicesDiscovered then enables notifications through the CCCD descriptor.
 * Outgoing data goes through sendCommand into txBuffer, and startWrite writes it one fragment per
 * call. Incoming frames go through checkFrame and onDataReceived, are reassembled in rxBuffer and
 * acknowledged with sendCommandFrame. Every step reads and updates the shared state field, and
 * scanResult.enabled picks between two frame layouts for the whole connection.
 */
package com.zallania.alv2core.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.zallania.alv2core.data.AesKey;
import com.zallania.alv2core.data.ConnectCounter;
import com.zallania.alv2core.data.KeyDbHelper;
import com.zallania.alv2core.data.TimedMessage;
import com.uecc.UEccUtility;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The service itself is the LeScanCallback, so scan results arrive in onLeScan. Subclasses handle
 * complete payloads and connection events through the abstract hooks.
 */
public abstract class BaseBleService extends Service implements BluetoothAdapter.LeScanCallback {
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattDescriptor cccdDescriptor;
    /**
     * onDataReceived and handleResponse switch on state.ordinal() with fixed numbers (5, 6, 7, 9,
     * 10), so reordering the BleState constants changes which branch runs.
     */
    protected BleState state;

    Timer scanTimer;

    static final UUID advertisedServiceUuid = UUID.fromString("");
    static final UUID writeCharUuid = UUID.fromString("");
    static final UUID notifyCharUuid = UUID.fromString("");
    static final UUID pairingServiceUuid = UUID.fromString("");
    static final UUID deviceInfoUuid = UUID.fromString("");
    static final UUID statusCharUuid = UUID.fromString("");
    private static final UUID cccdUuid = UUID.fromString("");

    /**
     * Devices whose address matches an entry are ignored in onLeScan; null disables this filter.
     */
    protected String[] filterAddresses;
    /**
     * Set in onLeScan just before connecting. Its enabled flag selects the frame layout in every
     * send and receive method, so those methods need a completed scan first.
     */
    protected PacketInfo scanResult;
    BluetoothGatt gatt;
    protected Handler handler;
    protected UEccUtility eccUtility = new UEccUtility();
    private Cipher cipher;
    /**
     * Filled by startKeyExchange and read back by processEcdhResponse, so a key exchange request
     * must come before its response is processed.
     */
    private byte ecdhPrivateKey[];
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * 16 bytes taken from the ECDH secret, or copied from a stored key record by
     * verifyKeyResponse; used as the AES key for command 3.
     */
    protected byte sharedKey[];
    /**
     * Cleared whenever a command 1 is sent; sendCommand refuses command 3 while it is false.
     */
    protected boolean keyAgreed;
    protected AesKey keyRecord;
    protected ConnectCounter sessionCounters;
    protected int sessionCount;
    protected int scanCount;
    int scanTimeout;
    /**
     * Header type of the message being received, recorded from the sequence-0 frame while IDLE or
     * RX.
     */
    byte frameSeq;
    /**
     * Reassembly buffer, allocated at 282 bytes in onServicesDiscovered; checkFrameAlv2 uses the
     * same 282 limit.
     */
    byte rxBuffer[];
    /**
     * Whole outgoing message; the frame writers slice it by txSeq, so it must not be replaced
     * while a send is running.
     */
    byte txBuffer[];
    protected boolean writeWithResponse;
    boolean writePending;
    int expectedLength;
    /**
     * Highest continuation sequence accepted so far in the RX state.
     */
    int lastRxSeq;
    protected int retryCount;
    /**
     * Index of the next frame to write; reset to 0 by sendCommand and moved back by a NAK in
     * handleResponse.
     */
    int txSeq;
    private byte txCommand;
    int txTimeout;
    protected Date startTime;
    int disconnectReason;
    protected Date lastActivityTime;
    protected ArrayList logEntries;
    /**
     * Per-message counter carried as the first byte of every enabled-layout frame. It is advanced
     * only when a TX_END acknowledgement arrives, and wraps from 255 to 0.
     */
    private int frameCounter;

    /**
     * Static, so these values outlive a single service instance. onLeScan uses them to skip the
     * same room ID seen within 10 seconds.
     */
    protected static long lastDeviceId = -1;
    protected static Date lastScanTime = new Date(0);

    /**
     * Walks the advertising structures, each laid out as [length][type][data], where length counts
     * the type byte plus the data. A result is returned only when at least one known service UUID
     * and one accepted manufacturer block were both found. If several manufacturer blocks are
     * accepted, the last one wins. A successful parse also broadcasts the RSSI.
     */
    protected PacketInfo parseScanRecord(byte[] ar, int rssi) {
        int i = 0;
        int uuids = 0;
        int ts2events = 0;
        PacketInfo pi = null;
        UUID uuid;
        while (i < ar.length) {
            // A zero length marks the padding after the last structure.
            int len = ByteUtils.unsignedByte(ar[i++]);
            if (0 == len) {
                break;
            }
            // index just past this advertising structure
            int end = i + len;
            // end was computed before i moved past the type byte, so assigning i = end skips
            // exactly one whole structure.
            byte type = ar[i++];
            // Length 17 means the type byte plus exactly one 16-byte UUID; lists holding several
            // UUIDs fall to the final else and are skipped.
            if (type == 0x07 && len == 17 && end <= ar.length) { // UUID
                ByteBuffer bb = ByteBuffer.allocate(16);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put(ar, i, 16);
                // The UUID bytes are sent least significant first, so with a little-endian buffer
                // the high 64 bits come from offset 8 and the low 64 bits from offset 0.
                uuid = new UUID(bb.getLong(8), bb.getLong(0));
                i += 16;
                if (uuid.equals(advertisedServiceUuid) || uuid.equals(pairingServiceUuid)) {
                    uuids++;
                }
                // The 9-byte manufacturer block is accepted only after this counter is set, so the
                // pairing UUID structure must come earlier in the record than that block.
                if (uuid.equals(pairingServiceUuid)) {
                    ts2events++;
                }
            } else if (type == (byte) 0xff && len == 7 && end <= ar.length) { // manufacturer data
                // Length 7 is the type byte plus 1 byte roomType, 4 bytes roomId and 1 byte
                // rssiOffset. This layout leaves enabled at its default value.
                pi = new PacketInfo();
                pi.roomType = ByteUtils.unsignedByte(ar[i++]);
                pi.roomId = ByteUtils.readUnsigned(ar, i, 4); i += 4;
                pi.rssiOffset = ar[i++];
            } else if (type == (byte)0xff && len == 9 && end <= ar.length) { // manufacturer data with id 0543
                // Length 9 adds a 2-byte identifier in front of the 6 bytes of the length-7 block.
                // A block that passes the check sets enabled, which switches the connection to the
                // alternate frame layout.
                if (ts2events > 0) {
                    ByteBuffer bb = ByteBuffer.allocate(2);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.put(ar, i, 2);
                    if (String.format("", bb.getShort(0)).equals("0543")) {
                        i += 2;
                        pi = new PacketInfo();
                        pi.roomType = ByteUtils.unsignedByte(ar[i++]);
                        pi.roomId = ByteUtils.readUnsigned(ar, i, 4); i += 4;
                        pi.rssiOffset = ar[i++];
                        pi.enabled = true;
                    } else {
                        i = end;
                    }
                } else {
                    i = end;
                }
            } else {
                // Unknown types, and known types whose declared length runs past the array, are
                // skipped whole.
                i = end;
            }
        }
        // A record holding only UUIDs, or only manufacturer data, yields null and onLeScan ignores
        // it.
        if (uuids == 0 || pi == null) {
            return null;
        }
        sendNotifyBroadcast(rssi);
        return pi;
    }

    protected String getDeviceAddress() {
        if (gatt != null && gatt.getDevice() != null) {
            return gatt.getDevice().getAddress();
        }
        return null;
    }

    /**
     * Caches the manager and adapter on first success, so later calls only re-check the state. It
     * returns false when the adapter is off. Otherwise the result depends on whether the GPS or
     * network location provider is enabled.
     */
    public boolean checkBluetoothReady() {
        String message;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                message = "Unable to initialize BluetoothManager.";
                log(message);
                return false;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                message = "Unable to obtain a BluetoothAdapter.";
                log(message);
                return false;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            message = "bluetooth adapter is off";
            log(message);
            return false;
        }
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // Sqlite connector
    protected AesKey loadKeyRecord(String address) {
        // A helper is opened and closed on every call, so no database handle stays open between
        // calls.
        KeyDbHelper kdh = new KeyDbHelper(this);
        try {
            SQLiteDatabase db = kdh.getReadableDatabase();
            return AesKey.findByMac(db, address);
        } finally {
            kdh.close();
        }
    }

    /**
     * Writes the record by MAC address: it updates when findByMac finds a stored row, and inserts
     * otherwise.
     */
    protected void saveKeyRecord(AesKey record) {
        KeyDbHelper kdh = new KeyDbHelper(this);
        try {
            SQLiteDatabase db = kdh.getWritableDatabase();
            if (AesKey.findByMac(db, record.getMac()) != null) {  // already stored
                record.update(db);
            } else {
                record.insert(db);
            }
            log("SAVE:" + record.getMac());
        } finally {
            kdh.close();
        }
    }

    /**
     * Entries only pile up in memory. logEntries is created in onCreate, so calls made before then
     * have no list to add to.
     */
    protected void log(String message) {
        TimedMessage msg = new TimedMessage(new Date(), message);
        this.logEntries.add(msg);
    }

    /**
     * One Cipher object is re-initialised on every call, so calls must not overlap. Any failure is
     * logged and turns into a null result.
     */
    public byte[] aesCrypt(boolean enc, byte[] key, byte[] iv, byte[] src) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            byte dst[];
            if (enc) {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
                dst = cipher.doFinal(src);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                dst = cipher.doFinal(src);
            }
            return dst;
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * In DISC or SCAN there is no GATT link to close, so the service stops itself; in every other
     * state it tears down the connection.
     */
    public void stopOrDisconnect() {
        if (state == BleState.DISC || state == BleState.SCAN)
            stopSelf();
        else
            disconnect();
    }

    /**
     * Notifications are switched off before the link is dropped. WAIT_STOP is set even when no
     * GATT object exists, and exceptions from the stack are ignored.
     */
    public void disconnect() {
        lastActivityTime = new Date();
        setState(BleState.WAIT_STOP);
        if (gatt != null) {
            try {
                if (notifyCharacteristic != null) {
                    gatt.setCharacteristicNotification(notifyCharacteristic, false); // don't care result
                    notifyCharacteristic = null;
                }
                gatt.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only records the reason and moves to WAIT_DISC; it does not touch the GATT link itself.
     */
    public void requestDisconnect(int reason) {
        lastActivityTime = new Date();
        disconnectReason = reason;
        setState(BleState.WAIT_DISC);
    }

    /**
     * Counts continuation frames after the first one, which is also the highest valid txSeq.
     * Enabled layout, 50-byte buffer: the first frame carries 14 bytes, then ceil(36/18) = 2.
     * Standard layout: the first frame carries 16 bytes, then ceil(34/19) = 2.
     */
    int getFragmentCount() {
        if (scanResult.enabled) {
            if (txBuffer.length <= 14) {
                return 0;
            } else {
                return (int) Math.ceil((double)(txBuffer.length - 14) / (double) 18);
            }
        } else {
            if (txBuffer.length <= 16) {
                return 0;
            } else {
                return (int) Math.ceil((double)(txBuffer.length - 16) / (double) 19);
            }
        }
    }

    /**
     * Accepts one notification frame. A frame that fails checkFrame ends the connection.
     */
    public void onDataReceived(byte[] recvBuf) {
        if (!checkFrame(recvBuf)) {
            stopOrDisconnect();
            return;
        }

        // The standard layout starts with the sequence byte; the enabled layout puts the frame
        // counter first and the sequence second.
        byte compSeq = recvBuf[0];
        int offset      = 1;

        if (scanResult.enabled) {
            compSeq = recvBuf[1];
            offset  = 2;
        }

        int deviceSeq = 0;
        // Sequence 0 carries the header: type, a protocol byte in the enabled layout, and a 2-byte
        // total length.
        if (compSeq == 0) {
            byte type = recvBuf[offset++];
            if (scanResult.enabled) {
                offset++; // proto type
            }
            int len = ByteUtils.readUnsigned(recvBuf, offset, 2);
            offset += 2;
            // Type 0 is a complete message in one frame (checkFrame already made sure the length
            // fits), so it goes straight to onPayload without reassembly or acknowledgement.
            if (type == 0) {
                byte[] apduPayload = new byte[len];
                System.arraycopy(recvBuf, offset, apduPayload, 0, len);
                onPayload((byte) 0, apduPayload, len);
                return;
            }
            // The header is recorded only while idle or receiving, so a stray first frame cannot
            // change the length of a message being sent.
            if (this.state == BleState.IDLE || this.state == BleState.RX) {
                this.frameSeq       = type;
                this.expectedLength = len;
            }
        } else {
            // Byte offset of this fragment in rxBuffer. Standard layout, sequence 2: (2-1)*19+16 =
            // 35.
            if (scanResult.enabled) {
                deviceSeq = (compSeq - 1) * 18 + 14;
            } else {
                deviceSeq = (compSeq - 1) * 19 + 16;
            }
        }



        // The numbers are enum ordinals; see the note on the state field.
        switch (this.state.ordinal()) {
            case 5 /*waiting for the first frame*/: {
                // The bytes are copied before the sequence is checked, so a rejected frame may
                // still have written into rxBuffer.
                int size = recvBuf.length - offset;
                System.arraycopy(recvBuf, offset, this.rxBuffer, deviceSeq, size);
                // This state accepts only a first frame; any continuation here is answered with a
                // NAK (21) without data.
                if (compSeq != (byte) 0) {
                    log("invalid sequence");
                    sendCommandFrame((short) 21, new byte[0]);
                } else if (this.expectedLength > size) {
                    this.lastRxSeq = 0;
                    this.retryCount = 0;
                    lastActivityTime = new Date();
                    setState(BleState.RX);
                } else {
                    lastActivityTime = new Date();
                    setState(BleState.RX_END);
                    sendCommandFrame((short) 6, null);
                }
                return;
            }
            case 6 /*TX*/: {
                log("DATA on TX");
                setState(BleState.IDLE);
                sendCommandFrame((short) 21, new byte[0]);
                return;
            }
            case 7 /*receiving continuation frames*/: {
                // checkFrame already limited offset plus size to the buffer length of its layout,
                // which keeps this copy in bounds.
                int size = recvBuf.length - offset;
                System.arraycopy(recvBuf, offset, this.rxBuffer, deviceSeq, size);
                // A repeated or older sequence (not above lastRxSeq) is copied but changes
                // nothing. A gap of more than one is answered with a NAK, and lastRxSeq stays
                // where it was.
                if (compSeq > this.lastRxSeq) {
                    if (this.lastRxSeq + 1 < compSeq) {
                        log("RX seq error");
                        this.lastActivityTime = new Date();
                        sendCommandFrame((short) 21, new byte[0]);
                    } else if (this.expectedLength > deviceSeq + size) {
                        this.lastActivityTime = new Date();
                        this.lastRxSeq = compSeq;
                    } else {
                        // The last fragment moves to RX_END and is acknowledged with an ACK (6).
                        this.lastRxSeq = compSeq;
                        lastActivityTime = new Date();
                        setState(BleState.RX_END);
                        sendCommandFrame((short) 6, null);
                    }
                }
                return;
            }
            case 9 /*TX_END*/: {
                log("DATA on TX_END");
                setState(BleState.IDLE);
                sendCommandFrame((short) 21, new byte[0]);
                return;
            }
            case 10 /*WAIT_TX*/: {
                log("DATA on WAIT_TX");
                setState(BleState.IDLE);
                sendCommandFrame((short) 21, new byte[0]);
            }
            default:
        }
    }

    protected abstract void onPayload(byte type, byte[] payload, int length);


    /**
     * Handles control messages: the first two bytes are the control code, and for a NAK packet[2]
     * and packet[3] carry the reason and the sequence. A keep-alive (5) in any state is counted
     * and then ends the connection.
     */
    protected void handleResponse(byte[] packet, int length) {
        short control = (short) ByteUtils.readUnsigned(packet, 0, 2);
        if (control == 5) {  // Keep Alive
            log("");
            sessionCounters.setKeepAliveCount(sessionCounters.getKeepAliveCount() + 1);
            this.stopOrDisconnect();
            return;
        }
        switch (this.state.ordinal()) {
            case 6 /*TX*/: {
                control = (short) ByteUtils.readUnsigned(packet, 0, 2);
                if (control != 21) {
                    return;
                }
                this.sessionCounters.setNakCount(this.sessionCounters.getNakCount() + 1);
                log("");
                // Reason 2 with a sequence inside the fragment count moves the next write back to
                // that fragment. Any other reason, or an out-of-range sequence, breaks to
                // stopOrDisconnect, in the second case after a NAK with code 5.
                if (packet[2] == 2) {
                    // In TX only txSeq is moved here and startWrite is not called, unlike the
                    // TX_END branch below.
                    if (this.getFragmentCount() >= packet[3]) {
                        this.txSeq = packet[3];
                        log("sendSequence->:" + this.txSeq);
                        return;
                    }
                    this.sendCommandFrame((short) 21, new byte[]{5});
                    break;
                }
                break;
            }
            case 9 /*TX_END*/: {
                control = (short) ByteUtils.readUnsigned(packet, 0, 2);
                // An ACK in TX_END completes the send: the state returns to IDLE and
                // onSendComplete runs.
                if (control == 6) {
                    this.lastActivityTime = new Date();
                    this.setState(BleState.IDLE);
                    this.onSendComplete();
                    // Only the enabled layout carries frameCounter, so it is advanced only there,
                    // wrapping 255 to 0.
                    if (scanResult.enabled) {
                        if (this.frameCounter == 255) {
                            this.frameCounter = 0;
                        } else {
                            this.frameCounter++;
                        }
                    }
                    return;
                }
                if (control != 21) {
                    return;
                }
                this.sessionCounters.setNakCount(this.sessionCounters.getNakCount() + 1);
                log("");
                // A resend request in TX_END re-enters TX and writes the requested fragment at
                // once.
                if (packet[2] == 2) {
                    if (this.getFragmentCount() >= packet[3]) {
                        this.txSeq = packet[3];
                        log("sendSequence->:" + this.txSeq);
                        this.lastActivityTime = new Date();
                        this.setState(BleState.TX);
                        this.startWrite();
                        return;
                    }
                    this.sendCommandFrame((short) 21, new byte[]{5});
                    break;
                }
                break;
            }
            default:
                return;
        }
        // Reached only through a break, which means a NAK that did not lead to a resend; the
        // connection is then closed.
        this.stopOrDisconnect();
    }

    protected abstract void onConnected();

    protected abstract void onDisconnected();

    protected abstract void onSendComplete();



    private BluetoothGattCallback createGattCallback() {
        return new BleGattCallback(this);
    }

    /**
     * Scanning and the link are torn down before subclasses get onDisconnected, and the scan timer
     * is cancelled last. Timer errors are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
        stopForeground(true);
        stopScan();
        this.disconnect();
        this.onDisconnected();
        if (scanTimer != null) {
            try {
                scanTimer.cancel();
            }
            catch (Exception e) {

            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            handler = new Handler();
            cipher = Cipher.getInstance("");
            logEntries = new ArrayList<TimedMessage>();
            sessionCounters = ConnectCounter.getInstance(this);
            // Every session starts in DISC, the only state from which startScan actually begins
            // scanning.
            state = BleState.DISC;
            lastActivityTime = new Date();
            retryCount = 0;
            startTime = new Date();
            sessionCount = 0;
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
        }
    }

    // BLE advertising scan callback
    @Override
    public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Synchronized because scan callbacks can overlap. Every record is logged, but only
        // records that arrive in SCAN are parsed.
        if (scanRecord == null) {
            return;
        }
        log(""+ByteUtils.toHexString(scanRecord));
        if (state != BleState.SCAN) {
            return;
        }
        PacketInfo pi = this.parseScanRecord(scanRecord, rssi);
        if (pi == null) {
            return;
        }
        Date now = new Date();
        // Skips a room whose ID matches lastDeviceId within 10000 ms of lastScanTime. For example,
        // the same roomId seen 4000 ms after lastScanTime is dropped.
        if ((now.getTime() - lastScanTime.getTime() < 10000) && lastDeviceId == pi.roomId) { // same room again within 10 s
            return;
        }

        pi.address = device.getAddress();
        if (filterAddresses != null) {
            for (String addr : filterAddresses) {
                if (pi.address.equals(addr)) { // filtered
                    log("filter cancel");
                    return;
                }
            }
        }
        lastActivityTime = new Date();
        // WAIT_CONNECT is set before the scan stops, so any callback still queued fails the SCAN
        // check above.
        setState(BleState.WAIT_CONNECT);
        bluetoothAdapter.stopLeScan(this);
        // scanResult must be set before connectGatt, because the frame layout used after
        // connecting depends on it.
        this.scanResult = pi;

        // autoConnect is false, so this is a direct connection attempt to the device just seen.
        device.connectGatt(this, false, this.createGattCallback());
    }

    // スキャンタイマーの開始
    public boolean startScan(int timeout) {
        // Any state other than DISC is treated as already started and reported as success without
        // doing anything.
        if (state != BleState.DISC) {
            return true;
        }
        log("スキャン開始");
        scanTimeout = timeout;
        scanCount = 0;
        lastActivityTime = new Date();
        setState(BleState.SCAN);
        // The scan runs without a service UUID filter; parseScanRecord does the filtering. If the
        // start fails, the state is put back to DISC.
        if (!bluetoothAdapter.startLeScan(null, this)) {
            setState(BleState.DISC);
            log("初期化異常：停止しました");
            return false;
        }
        startScanTimer();
        return true;
    }

    // 状態管理
    public void setState(BleState newState) {
        // Setting the current state again does nothing and logs nothing.
        if (this.state == newState) return;
        log("STATUS:" + this.state + "" + newState);
        this.state = newState;
    }

    // BLEスキャンの停止
    public void stopScan() {
        if (this.state == BleState.SCAN) {
            setState(BleState.DISC);
            this.bluetoothAdapter.stopLeScan(this);
        }
    }

    // BLE接続の確定
    public void enableNotification() {
        // The local notification flag is set first, then the CCCD descriptor write;
        // WAIT_UPDATE_CCCD is set before that write so the descriptor result arrives in that
        // state.
        log("updateCccd");
        gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
        setState(BleState.WAIT_UPDATE_CCCD);
        cccdDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccdDescriptor);
    }

    // BLE 受信処理
    private boolean checkFrame(byte[] recvBuf) {
        // Null or empty input is rejected before either layout reads its header bytes.
        if (recvBuf == null || recvBuf.length < 1) {
            return false;
        }
        if (scanResult.enabled) {
            return checkFrameAlv3(recvBuf);
        } else {
            return checkFrameAlv2(recvBuf);
        }
    }

    /**
     * Standard layout: the first frame has a 4-byte header and continuations have a 1-byte header.
     * The total is capped at 282, the size of rxBuffer.
     */
    private boolean checkFrameAlv2(byte[] recvBuf) {
        byte compSeq = recvBuf[0];
        if ((compSeq == 0 && recvBuf.length < 4) || (recvBuf.length < 2)) { // length error
            log("invalid frame");
            return false;
        }
        if (compSeq == (byte) 0x00) {  // sequence(0)
            int l2event = recvBuf[1];
            int size = ByteUtils.readUnsigned(recvBuf, 2, 2);
            // Oversize, short encrypted, and zero-length messages are answered with a NAK (code 5)
            // before being rejected.
            if (282 < size) { // length over
                log("data too large");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }
            // Type 3 carries a 16-byte IV followed by ciphertext, so anything under 32 bytes
            // cannot hold even one AES block after the IV.
            if ((l2event == (byte) 0x03) && size < 32) { // encrypted data
                log("enc data too short");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }
            if (size == 0) { // zero size
                log("data too short");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }

            // Only type 0 must fit in its first frame, since onDataReceived hands it to onPayload
            // without reassembly.
            if ((l2event == (byte)0x00) && ((recvBuf.length - 4) < size)) {
                log("frame length error");
                return false;
            }
        } else { // continuation frame
            // Checks where this fragment would end. Sequence 14 with 19 bytes ends at 13*19+16+19
            // = 282 and is accepted; sequence 15 would pass 282 and is rejected.
            if (282 < (compSeq - 1) * 19 + 16 + (recvBuf.length - 1)) { // length over
                log("recv buffer over");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }
        }
        return true;
    }

    /**
     * Enabled layout: a 6-byte first header (counter, sequence, type, protocol, length) and a
     * 2-byte continuation header, with a 256-byte total cap.
     */
    private boolean checkFrameAlv3(byte[] recvBuf) {
        byte compSeq = recvBuf[1];
        // The sequence is at index 1 here because index 0 holds the frame counter.
        if ((compSeq == 0 && recvBuf.length < 6) || (recvBuf.length < 3)) { // length error
            log("[ALV3]invalid frame");
            return false;
        }
        if (compSeq == (byte) 0x00) {  // sequence(0)
            int l2event = recvBuf[2];
            int size = ByteUtils.readUnsigned(recvBuf, 4, 2);
            if (256 < size) { // length over
                log("[ALV3]data too large");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }
            if ((l2event == (byte) 0x03) && size < 32) { // encrypted data
                log("[ALV3]enc data too short");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }
            if (size == 0) { // zero size
                log("[ALV3]data too short");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }

            if ((l2event == (byte)0x00) && ((recvBuf.length - 6) < size)) { // standard APDU - length error
                log("[ALV3]frame length error");
                return false;
            }
        } else { // continuation frame
            // A full 18-byte sequence 13 ends at 12*18+14+18 = 248 and is accepted; sequence 14
            // would end at 266 and is rejected.
            if (256 < (compSeq - 1) * 18 + 14 + (recvBuf.length - 2)) { // length over
                log("[ALV3]recv buffer over");
                this.sendCommandFrame((short) 21, new byte[]{5});
                return false;
            }
        }
        return true;
    }



    /**
     * Calls the GATT object's refresh method through reflection and returns its result. A missing
     * method or any invocation error gives false.
     */
    final boolean refreshGatt(BluetoothGatt gatt) {
          try {
              Method localMethod;
              // getMethod throws when the method is missing, so the catch block, not the null
              // test, handles that case.
              localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
              if (localMethod != null) {
                  boolean bool = (Boolean) localMethod.invoke(gatt, new Object[0]);
                  this.log("refresh GATT DB:" + bool);
                  return bool;
              }
          } catch (Exception localException) {
          }
          return false;
        }

    // GATT サービスの検出
    final void onServicesDiscovered() {
        // Allocates fresh transfer buffers for the new connection, then either enables
        // notifications or retries service discovery. notifyCharacteristic must already be set
        // when this runs.
        int retry = 10;
        this.rxBuffer = new byte[282];
        this.txBuffer = new byte[256];
        // A missing CCCD descriptor is taken to mean the services were not fully discovered.
        this.cccdDescriptor = this.notifyCharacteristic.getDescriptor(cccdUuid);
        this.writeWithResponse = false;
        if (this.cccdDescriptor != null) { // サービスが存在した
            this.retryCount = 0;
            lastActivityTime = new Date();
            enableNotification();
        } else {
            String errorString = "";
            // The post-increment allows counts 0 to 9, so discovery is retried at most 10 times
            // before giving up; retryCount is reset once the descriptor is found.
            if (this.retryCount++ < retry) {
                if (this.refreshGatt(this.gatt)) {
                    gatt.discoverServices();
                    return;
                }
                errorString = "gatt refresh error";
            } else {
                errorString = "discover retry over";
            }
            log(errorString);
            this.stopOrDisconnect();
        }
    }



    // Frame write
    final void startWrite() {
        // Each call writes exactly one frame for the current txSeq and advances txSeq by one.
        // Exceptions are logged rather than passed to the caller.
        if (gatt == null) {
            return;
        }
        try {
            if (scanResult.enabled) {
                writeFrameAlv3();
            } else {
                writeFrameAlv2();
            }
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
        }
    }

    /**
     * Standard-layout writer; every frame is at most 20 bytes. A 50-byte message goes out as 20 (4
     * header + 16), 20 (1 + 19 from offset 16) and 16 (1 + 15 from offset 35).
     */
    private void writeFrameAlv2() {
        byte[] txbuf = this.txBuffer;
        int seq = txSeq;
        this.txSeq = seq + 1;
        byte[] buf;
        // The first frame carries the sequence, the command and the 2-byte total length, so the
        // receiver can size its reassembly.
        if (seq == 0) {  // フレーム1:シーケンス0x00(+コマンド:サイズ)
            int size = 16;
            if (size >= txbuf.length) {
                size = txbuf.length;
            }
            buf = new byte[size + 4];
            buf[0] = (byte) seq;
            buf[1] = txCommand;
            ByteUtils.writeUnsigned(buf, 2, txbuf.length, 2);
            System.arraycopy(txbuf, 0, buf, 4, size);
        } else {
            int size = 19;
            // Fragment n starts after the 16 bytes of the first frame plus 19 bytes for each
            // earlier continuation.
            int offset = (seq - 1) * 19 + 16;
            if (size >= txbuf.length - offset) {
                size = txbuf.length - offset;
            }
            buf = new byte[size + 1];
            buf[0] = (byte)seq;
            System.arraycopy(txbuf, offset, buf, 1, size);
        }
        log("write:" + seq + ":" + ByteUtils.toHexString(buf));
        // The write type is set to no-response on every frame, whatever writeWithResponse says.
        this.writePending = true;
        this.writeCharacteristic.setValue(buf);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        this.gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Enabled-layout writer; every frame starts with frameCounter and is at most 20 bytes. The
     * first frame holds 14 payload bytes and each continuation holds 18.
     */
    private void writeFrameAlv3() {
        byte[] txbuf = this.txBuffer;
        int seq = txSeq;
        txSeq = seq + 1;
        byte[] buf;
        if (seq == 0) {  // フレーム1:シーケンス0x00(+proto:コマンド:サイズ)
            int size = 14;
            if (size >= txbuf.length) {
                size = txbuf.length;
            }
            buf = new byte[size + 6];
            // frameCounter is the same on every frame of one message and changes only after the
            // ACK in handleResponse.
            buf[0] = (byte) this.frameCounter;
            buf[1] = (byte) 0;
            buf[2] = txCommand;
            buf[3] = (byte) 0;
            ByteUtils.writeUnsigned(buf, 4, txbuf.length, 2);
            System.arraycopy(txbuf, 0, buf, 6, size);
        } else {
            int size = 18;
            int offset = (seq - 1) * 18 + 14;
            if (size >= txbuf.length - offset) {
                size = txbuf.length - offset;
            }
            buf = new byte[size + 2];
            buf[0] = (byte) this.frameCounter;
            buf[1] = (byte) seq;
            System.arraycopy(txbuf, offset, buf, 2, size);
        }
        log("write:" + seq + ":" + ByteUtils.toHexString(buf));
        this.writePending = true;
        this.writeCharacteristic.setValue(buf);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        this.gatt.writeCharacteristic(writeCharacteristic);
    }


    // Broadcasters
    protected void sendResultBroadcast(int commandId, int responseCode) {
        // Broadcasts are limited to this app's package through setPackage.
        log(String.format(Locale.US, "sendBroadcast type=%d res=%02x", commandId, responseCode));
        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");
        intent.putExtra("ext_notify_type", commandId);
        intent.putExtra("ext_result", responseCode);
        intent.putExtra("", Process.myPid());
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    protected void sendMentBroadcast(int commandId, int responseCode) {
        log(String.format(Locale.US, "sendMentBroadcast type=%d res=%02x", commandId, responseCode));
        Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
        intent.putExtra("ext_notify_type", commandId);
        intent.putExtra("ext_result", responseCode);
        intent.putExtra("", Process.myPid());
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Reports the RSSI of each accepted advertisement as notify type 1.
     */
    private void sendNotifyBroadcast(int rssi) {
        Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
        intent.putExtra("ext_notify_type", 1);
        intent.putExtra("", rssi);
        intent.putExtra("", Process.myPid());
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    // Command edit

    public void sendCommand(byte[] data, byte command, int timeout) {
        // Starts sending one message and works only in IDLE; in other states the call is ignored.
        // Command 1 is sent in plain form and clears keyAgreed. Command 3 is encrypted. Every
        // other value is sent in plain form as command 2.
        log(String.format("",
                ByteUtils.toHexString(data)));
        if (state != BleState.IDLE) {
            return;
        }
        if (command == 1) {
            txCommand = 1;
            txBuffer = data;
            keyAgreed = false;
        } else if (command == 3) {
            // Without an agreed key, command 3 ends the connection instead of being sent.
            if (!keyAgreed) { // no common key
                log("");
                this.stopOrDisconnect();
                return;
            }
            txCommand = 3;
            // A new random 16-byte IV is made for every message and placed in front of the
            // ciphertext; checkFrame expects this layout for type 3.
            byte[] iv = new byte[16];
            secureRandom.nextBytes(iv);
            byte enc[] = aesCrypt(true, this.sharedKey, iv, data);
            byte buf[] = new byte[enc.length + 16];
            System.arraycopy(iv, 0, buf, 0, 16);
            System.arraycopy(enc, 0, buf, 16, enc.length);
            txBuffer = buf;
        } else {
            txCommand = 2;
            txBuffer = data;
        }
        this.retryCount = 0;
        this.txSeq = 0;
        this.txTimeout = timeout;
        Date now = new Date();
        long t = now.getTime() - this.startTime.getTime();
        lastActivityTime = now;
        // Within the first 80 ms after startTime the message is parked in WAIT_TX instead of being
        // written.
        if (80 < t) {
            setState(BleState.TX);
            this.startWrite();
        } else {
            setState(BleState.WAIT_TX);
        }
    }

    /**
     * Builds a key record from the current device address and sharedKey, then announces it with a
     * 5-byte message: 3 followed by the record's creation time in seconds, big-endian. For
     * example, 0x01020304 seconds is sent as 03 01 02 03 04.
     */
    public void sendKeySetNotify(Date checkOut) {
        String mac = getDeviceAddress();
        keyRecord = new AesKey();
        this.keyRecord.setMac(mac);
        this.keyRecord.setKey(this.sharedKey);
        this.keyRecord.setCheckOut(checkOut);
        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.put((byte) 3);
        long snUnixtime = this.keyRecord.getCreated().getTime() / 1000;
        // The shifts give the low 32 bits of the seconds value, most significant byte first.
        bb.put(new byte[]{(byte)(snUnixtime >> 24), (byte)(snUnixtime >> 16), (byte)(snUnixtime >> 8), (byte)snUnixtime});
        this.log("送信:鍵セーブ通知");
        this.sendCommand(bb.array(), (byte) 1, 200);
    }

    /**
     * Uses the same 5-byte layout as the key save notice, with 4 as the first byte and the
     * caller's date as the seconds value.
     */
    public void sendKeyLoadRequest(Date serialNo) {
        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.put((byte) 4);
        long snUnixtime = serialNo.getTime() / 1000;
        bb.put(new byte[]{(byte)(snUnixtime >> 24), (byte)(snUnixtime >> 16), (byte)(snUnixtime >> 8), (byte)snUnixtime});
        this.log("送信:鍵ロード要求");
        this.sendCommand(bb.array(), (byte) 1, 200);
    }

    /**
     * Sends a 41-byte request: byte 1 followed by the 40-byte public key produced together with
     * ecdhPrivateKey. A false return from eccUtility means nothing is sent.
     */
    public boolean startKeyExchange() {
        byte publicKey[] = new byte[40];
        ecdhPrivateKey = new byte[20];
        keyAgreed = false;
        if (!this.eccUtility.a(publicKey, ecdhPrivateKey)) {
            log("make key NG");
            return false;
        }
        ByteBuffer bb = ByteBuffer.allocate(41);
        bb.put((byte) 1);
        bb.put(publicKey);
        this.log("送信:鍵交換要求");
        this.sendCommand(bb.array(), (byte) 1, 200);
        return true;
    }

    /**
     * Expects at least 41 bytes: one leading byte, skipped, and then the peer's 40-byte public
     * key. Only the first 16 of the 20 secret bytes become sharedKey.
     */
    public boolean processEcdhResponse(byte[] packet, int length) {
        log("");
        if (41 > length) {
            log("invalid format");
            return false;
        }
        byte publicKey[] = new byte[40];
        byte secret[] = new byte[20];
        // ByteBuffer.wrap with an offset still lets get read from index 0 onward, so the bytes
        // read are 0 through 40.
        ByteBuffer bb = ByteBuffer.wrap(packet, 0, 41);
        bb.get();
        bb.get(publicKey);
        if (this.eccUtility.b(publicKey, ecdhPrivateKey, secret)) {
            log("ecdh secret: <hidden>");
            this.sharedKey = new byte[16];
            System.arraycopy(secret, 0, this.sharedKey, 0, 16);
            keyAgreed = true;
            return true;
        } else {
            log("ecdh failed!");
            keyAgreed = false;
            return false;
        }
    }

    /**
     * Checks a key load reply against keyRecord, which must already be set. Byte 1 is the status,
     * and 0 means success. Bytes 2 to 5 must equal the record's creation time in seconds, and
     * bytes 6 to 9 must equal the sum of the stored key bytes.
     */
    public boolean verifyKeyResponse(byte[] packet, int length) {
        String message = "";
        if (9 > length) {
            log("invalid format");
            return false;
        }
        log("受信:鍵ロード応答:" + packet[1]);
        if (packet[1] != 0) {
            return false;
        }
        long expectedMacSalt = keyRecord.getCreated().getTime() / 1000;
        long recvMacSalt = ByteUtils.readInt32(packet, 2);
        boolean macSaltOK = recvMacSalt == expectedMacSalt;
        log(String.format(Locale.US, "s/n store:%d-recv:%d", expectedMacSalt, recvMacSalt));
        byte[] key = keyRecord.getKey();
        // Bytes are summed as unsigned values; a 16-byte key of all 0xFF gives 16*255 = 4080.
        int sum = 0;
        for (byte k : key) {
            sum += ByteUtils.unsignedByte(k);
        }
        int recvSum = ByteUtils.readInt32(packet, 6);
        boolean keyOk = (sum == recvSum);
        log(String.format(Locale.US, "sum store:%d-recv:%d", sum, recvSum));
        boolean verifyResult = macSaltOK && keyOk;
        // On success the stored key becomes sharedKey, so encrypted commands can be sent without a
        // new exchange.
        if (verifyResult) {
            keyAgreed = true;
            sharedKey = keyRecord.getKey();
            return true;
        } else {
            log(message);
            return false;
        }
    }

    /**
     * Builds a short control message as a single first frame: type 0, a length of 2 plus the data,
     * and the 2-byte message ID. The peer therefore sees a type-0 message. Standard layout, NAK 21
     * with data {5}: 00 00 00 03 00 15 05.
     */
    public void sendCommandFrame(short apduMessageId, byte[] data) {
        // The enabled layout adds two leading bytes, the frame counter and a protocol byte.
        ByteBuffer bb = ByteBuffer.allocate((scanResult.enabled ? 8 : 6) + (data != null ? data.length : 0));
        if (scanResult.enabled) {
            bb.put((byte)(this.frameCounter));
            bb.put((byte) 0); // proto
        }
        bb.put((byte) 0);
        bb.put((byte) 0);
        // ByteBuffer defaults to big-endian, so the length and the message ID are written most
        // significant byte first.
        bb.putShort((short)( 2 + (data != null ? data.length : 0)));
        bb.putShort(apduMessageId);
        if (data != null) {
            bb.put(data);
        }
        this.writeCharacteristic.setValue(bb.array());
        // onServicesDiscovered sets writeWithResponse to false, so control frames use no-response
        // writes unless it is changed afterwards.
        if (this.writeWithResponse) {
            this.log("writeRes(CMD):" + ByteUtils.toHexString(bb.array()));
            this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            this.log("write(CMD):" + ByteUtils.toHexString(bb.array()));
            this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        this.gatt.writeCharacteristic(writeCharacteristic);
    }

    // timer management
    public void startScanTimer() {
        // A new Timer is created on every call; onDestroy cancels only the one held in scanTimer.
        scanTimer = new Timer();
        TimeoutChecker checker = new TimeoutChecker(this);
        // The checker first runs immediately and then runs every 20 ms until the timer is
        // cancelled.
        scanTimer.schedule(checker, new Date(), 20);
    }
}
