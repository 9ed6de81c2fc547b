/*
 * Runs one BLE session per start request as a foreground service. An action picks one of the
 * handlers authState, recvState or setRssiState, sets RSSI thresholds and a timeout, then starts a
 * scan. parseScanRecord filters advertisements according to the active handler and the loaded key.
 * Connection, send-complete and incoming command or data events are forwarded to that same
 * handler. Outgoing messages are big-endian byte buffers headed by a two-byte command and passed
 * to sendCommand. On disconnect, resultCode, refined using scanResult and scanCount, is broadcast
 * to this app's own package.
 */
package com.zallania.alv2core.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.zallania.alv2core.data.AuditLog;
import com.zallania.alv2core.data.ConnectCounter;
import com.zallania.alv2core.data.KeyDbHelper;
import com.zallania.alv2core.data.KeyRecord;
import com.zallania.alv2core.data.LogDbHelper;
import com.zallania.alv2core.data.ProtocolCodes;
import com.zallania.alv2core.data.StatusStore;
import com.zallania.alv2lib.R;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Alv2Service extends BaseBleService {
    /**
     * Used only to format dates in log lines; with no zone set it prints in the device's default
     * time zone.
     */
    static private DateFormat timeFormat = new SimpleDateFormat("yy/MM/dd HH:mm");

    // SCAN時の有効判定用ルームID(recvStateで使用)
    private long recvRoomId;
    // recv結果として通知するキーID
    long recvKeyId;
    // 有効判定に使用するキー情報
    KeyDbRecord authKeyRecord;
    byte[] recvKey1;
    byte[] recvKey2;
    /**
     * ConnectCounter singleton fetched in onCreate; sendCardDataVerify copies its card data into
     * the outgoing packet.
     */
    ConnectCounter dataStore;
    /**
     * Taken from ext_key_cache on action_auth, and true when that extra is absent.
     */
    boolean useKeyCache;
    // onDisconnectedで通知する結果コード
    int resultCode;

    // 各処理状態クラス
    private GattStateHandler authState = new KeyLoadState(this);
    /**
     * Set by action_auth, action_recv or action_set_rssi to one of the handlers around it.
     * parseScanRecord and onDisconnected compare it by identity to choose their branch.
     */
    private GattStateHandler scanState;
    private GattStateHandler recvState = new PcAuthState(this);
    private GattStateHandler setRssiState = new RssiSetState(this);

    /**
     * Used throughout parseScanRecord as the accept rule rssiOffset + threshold <= rssi. For
     * example, with offset 5 and threshold -70, rssi -65 passes and -66 fails.
     */
    private int rssiThreshold;
    /**
     * Replaces rssiThreshold only for roomType 0 in the auth scan; its default is -65, against -70
     * for rssiThreshold.
     */
    private int commonRssiThreshold;

    /**
     * Read from ext_set_rssi on action_set_rssi, and 0 when that extra is absent.
     */
    byte rssiToSet;

    /**
     * Set to 0 by action_auth and to 60 by action_recv; action_set_rssi leaves the previous value.
     */
    int scanMode;

    /**
     * Reports an auth session's outcome; onDisconnected passes notifTag 100. setPackage limits
     * delivery to receivers in this app, and ext_pid carries this process's id.
     */
    private void broadcastResult(String serial, int notifTag, int result, long roomId, int roomType) {
        log(String.format("sendBroadcast res=%02x", result));

        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");

        intent.putExtra("ext_notify_type", notifTag);
        intent.putExtra("ext_result", result);
        intent.putExtra("ext_unlock_room", roomId);
        intent.putExtra("ext_unlock_room_type", roomType);
        intent.putExtra("ext_bt_max", serial);
        intent.putExtra("ext_pid", Process.myPid());
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Reports a recv session's outcome. The notify type is fixed at 101, and the intent carries
     * recvKeyId instead of room details; it is also delivered only inside this package.
     */
    private void broadcastKeyId(int result, long keyId) {
        log(String.format("sendBroadcastRecvKeyId res=%02x", result));

        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");

        intent.putExtra("ext_notify_type", 101);
        intent.putExtra("ext_result", result);
        intent.putExtra("ext_key_id", keyId);
        intent.putExtra("ext_pid", Process.myPid());
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Tapping the notification sends action_scan_stop back to this service. Without a foreground
     * call, a service started with startForegroundService would be stopped by the system.
     */
    private void startForegroundNotification() {
        Intent serviceIntent = new Intent(this, Alv2Service.class);
        serviceIntent.setAction("action_scan_stop");
        // FLAG_IMMUTABLE is added from Android 12 (API S), where every PendingIntent must declare
        // its mutability.
        PendingIntent pendingIntent = PendingIntent.getService(this, 100, serviceIntent,
                Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE ):PendingIntent.FLAG_ONE_SHOT);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_menu_search);

        builder.setContentTitle(getNotifyTitle());
        builder.setContentText(getNotifyMessage());
        builder.setContentIntent(pendingIntent);
        // Creating a channel whose id already exists does not add a second channel, so each start
        // reuses the "default" channel.
        NotificationChannel notificationChannel =  new NotificationChannel("default", getNotifyTitle(), NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        builder.setChannelId("default");

        startForeground(1000, builder.build());
    }

    /**
     * Protected so a subclass can change the notification text; the title also names the channel.
     */
    protected String getNotifyMessage() {
        return getString(R.string.ble_notify_message);
    }

    protected String getNotifyTitle() {
        return getString(R.string.ble_notify_title);
    }

    /**
     * Decodes the room from key1 and key2 through KeyRecord and compares it with recvRoomId. A
     * mismatch sets resultCode to 254, which onDisconnected turns into 249 in the recv flow if no
     * scanResult was recorded.
     */
    public boolean isRoomMatch(byte[] key1, byte[] key2){
        KeyRecord record = new KeyRecord(key1, key2);
        if (record.getRoom() != recvRoomId) {
            resultCode = 254;
            return false;
        }
        return true;
    }

    /**
     * KeyIDを指定してキー情報をロードする
     * @param keyId キーID
     * @return キー情報、失敗の場合はnull
     */
    public KeyRecord loadKey(long keyId) {
        // The helper is closed in finally, so the database is released whether load returns a
        // record, returns null or throws; _onStartCommand casts the result to KeyDbRecord.
        KeyDbHelper keyDbHelper = new KeyDbHelper(this);

        try {
            SQLiteDatabase db = keyDbHelper.getReadableDatabase();
            return KeyDbRecord.load(db, keyId);
        }
        finally {
            keyDbHelper.close();
        }
    }

    /**
     * コマンド処理
     * @param validData 受信データ
     * @param length 受信データ長
     */
    protected void handleCommand(byte[] validData, int length) {
        // The array must hold at least the two-byte command read below; shorter input ends the
        // session instead of being dispatched.
        if (validData.length < 2) {
            log("データ異常");
            stopOrDisconnect();
            return;
        }

        // Only the first length bytes are visible. ByteBuffer reads big-endian, so bytes 0x02 0x05
        // give command 517.
        ByteBuffer buffer = ByteBuffer.wrap(validData, 0, length);

        int command = buffer.getShort();
        switch (command) {
            case 513:
                log("受信:キー情報通知");
                scanState.onKeyInfo(validData, length);
                break;

            case 514:
                log("受信:キー付属情報通知");
                scanState.onKeyAttrInfo(validData, length);
                break;

            case 515:
                log("受信:オーディット書込み要求");
                scanState.onAuditWriteRequest(validData, length);
                break;

            case 517:
                // The byte after the command is read only for the log; the handler receives the
                // full array, command included.
                byte auth = buffer.get();
                log("受信:有効判定結果通知:" + auth);
                scanState.onAuthResult(validData, length);
                break;

            // Unknown commands are logged and otherwise ignored, so the connection stays up.
            default:
                log("受信:未対応のコマンド:");
                break;
        }
    }

    /**
     * データパケット処理
     * @param validData 受信データ
     * @param length 受信データ長
     */
    protected void handleDataPacket(byte[] validData, int length) {
        // The first byte selects the packet kind; only 2 and 5 reach the current handler, and any
        // other value is dropped.
        switch (validData[0]){
            case 2:
                scanState.onPacketType2(validData, length);
                break;
            case 5:
                scanState.onPacketType5(validData, length);
                break;
        }
    }

    /**
     * Decodes an AuditLog from the 8 bytes at offsets 4 to 11 and inserts it into the log
     * database. Any exception, including arraycopy failing on data shorter than 12 bytes, is
     * logged and returned as false. The helper is closed in finally either way.
     */
    public boolean handleDateInfo(byte[] validData) {
        LogDbHelper dbHelper = new LogDbHelper(this);
        try {
            dbHelper.open();

            byte[] bytes = new byte[8];
            System.arraycopy(validData, 4, bytes, 0, 8);

            AuditLog auditLog = new AuditLog(bytes);
            log(String.format(Locale.US, "date=%s roomType=%d, room=%d, batt=%d",
                    timeFormat.format(auditLog.getDate()), auditLog.getRoomType(), auditLog.getRoom(), auditLog.getBattery()));

            SQLiteDatabase db = dbHelper.getDatabase();
            auditLog.insert(db);

            return true;
        }
        catch(Exception e) {
            log(Log.getStackTraceString(e));
            return false;
        }
        finally {
            dbHelper.close();
        }
    }

    /**
     * Returns the insert result, or -1 when a room key is refused. A key with room 0 wipes every
     * stored key and is then stored alone. Keys with any other room are inserted only while no
     * room-0 key is stored.
     */
    public long saveKey(byte[] key1, byte[] key2){
        KeyRecord record = new KeyRecord(key1, key2);

        KeyDbHelper keyDbHelper = new KeyDbHelper(this);
        try {
            SQLiteDatabase db = keyDbHelper.getWritableDatabase();
            if(record.getRoom() == 0) {
                //共通キーの場合
                Calendar c = Calendar.getInstance(TimeZone
                        .getTimeZone("GMT"));
                // clear() zeroes the seconds and milliseconds, so the checkout falls exactly on
                // the minute. Month 11 is December because Calendar months start at 0.
                c.clear();
                //　チェックアウトは 2099年12月31日 23:59
                c.set(2099, 11, 31, 23, 59);
                record.setCheckOut(c.getTime());
                KeyRecord.deleteAll(db);
                // インサート
                return record.insert(db);
            } else {
                // The loop returns -1 at the first stored room-0 key it finds, so no insert
                // happens.
                List<KeyRecord> keyRecords = KeyRecord.loadAll(db);
                for (KeyRecord keyRecord: keyRecords) {
                    if (keyRecord.getRoom() == 0) {
                        return -1;
                    }
                }
                // インサート
                return record.insert(db);
            }
        }
        finally {
            keyDbHelper.close();
        }
    }

    /**
     * Copies the 16 status bytes at offsets 4 to 19 into the StatusStore singleton and saves it;
     * sendKeyInfo later embeds this status while its error code is nonzero. Data shorter than 20
     * bytes makes arraycopy throw, and nothing here catches it.
     */
    public void logErrorData(byte[] validData){
        byte[] bytes = new byte[16];
        System.arraycopy(validData, 4, bytes, 0, 16);

        StatusStore db = StatusStore.getInstance(this);
        db.parseStatus(bytes);
        db.save(this);

        log(String.format(Locale.US, "error:%02x roomType=%d spNo=%d batt=%d date=%s, room=%d",
                db.getError(), db.getRoomType(), db.getSpNo(), db.getBattery(),
                timeFormat.format(db.getDate()),
                db.getRoom()));
    }

    /**
     * Builds three bytes: command 516, then 0 for success or 1 for failure. For example, ok=true
     * gives 02 04 00.
     */
    public void sendWriteReply(boolean ok) {
        ByteBuffer writeReply_buffer = ByteBuffer.allocate(3);
        writeReply_buffer.putShort((short) 516);
        writeReply_buffer.put((byte) (ok ? 0 : 1));
        byte[] writeReply_writeValue = writeReply_buffer.array();

        // 送信
        log("送信:オーディット応答");
        sendCommand(writeReply_writeValue, (byte) 3, 200);
    }

    /**
     * BLEデバイス検出時のコールバック
     */
    @Override
    protected PacketInfo parseScanRecord(byte[] scanRecord, int rssi) {
        // 親クラスの条件を満たせばinfoが返る
        PacketInfo info = super.parseScanRecord(scanRecord, rssi);
        // A returned info selects that device, and null skips the advertisement. What passes
        // depends on which handler scanState holds.
        if (info != null) {
            log(String.format(Locale.ROOT, "ADV:roomType=%d, room=%d, rssi_offset=%d, recvRssi=%d",
                    info.roomType, info.roomId, info.rssiOffset, rssi));
            log(String.format(Locale.US, "rssiTh:%d, commonRssiTh:%d", rssiThreshold, commonRssiThreshold));

            // In a recv scan, the signal must pass rssiThreshold, the beacon type must be 255, and
            // the room must equal recvRoomId.
            if (scanState == recvState) {
                if ((info.rssiOffset + rssiThreshold) <= rssi) {
                    if (ProtocolCodes.getBeaconType(info.roomType) == 255 &&
                            info.roomId == recvRoomId) {
                        // ADVのLOCKIDと、設定したロックIDの一致もチェックする
                        return info;
                    }
                }
            } else if (scanState == setRssiState) {
                // In a set_rssi scan, any beacon type other than 255 qualifies once the signal
                // passes rssiThreshold; the room is not checked.
                if ((info.rssiOffset + rssiThreshold) <= rssi) {
                    if (ProtocolCodes.getBeaconType(info.roomType) != 255) {
                        return info;
                    }
                }
            } else {
                // In an auth scan, beacon types other than 2, unless roomType is 250, are judged
                // on signal alone and never consult the loaded key. scanCount is set to 2 only
                // when one is accepted; a rejection leaves scanCount unchanged.
                if (ProtocolCodes.getBeaconType(info.roomType) != 2 && info.roomType != 250) {
                    // roomType 0 は共通閾値でRSSIチェックを行う
                    int threshold = rssiThreshold;
                    if (info.roomType == 0) {
                        threshold = commonRssiThreshold;
                    }

                    // Example: roomType 0 with offset 0 uses -65, so rssi -66 fails and -64
                    // passes. roomType 255 is rejected here at any signal.
                    if (info.roomType != 255 && (info.rssiOffset + threshold) <= rssi) {
                        scanCount = 2;
                        return info;
                    }
                    return null;
                }

                // 現在の鍵状態によるスキャン条件を判定に使う
                if ((info.rssiOffset + rssiThreshold) <= rssi) {
                    // This point is reached for beacon type 2 or roomType 250 once the signal
                    // passes. Other room types match a key with room 0, the key's own room, or any
                    // of its stay rooms. roomType 250 needs a nonzero key room equal to the
                    // advertised room.
                    if (info.roomType != 250) {
                        if (authKeyRecord.getRoom() == 0 || authKeyRecord.getRoom() == info.roomId) {
                            scanCount = 2;
                            return info;
                        }
                        for (Long room : authKeyRecord.getStayRooms()) {
                            if (room.longValue() == info.roomId) {
                                scanCount = 2;
                                return info;
                            }
                        }
                    } else if (authKeyRecord.getRoom() != 0 && authKeyRecord.getRoom() == info.roomId) {
                        scanCount = 2;
                        return info;
                    }
                    // An advertisement strong enough to pass but matching no key room sets
                    // scanCount to 1. If nothing is found, onDisconnected maps that to result 250.
                    scanCount = 1;
                }
            }
        }
        return null;
    }

    /**
     * Sends packet 514 with the loaded key's option, room and up to five stay rooms, then check-in
     * and check-out as epoch milliseconds and the time zone, all big-endian. Missing stay rooms
     * are sent as 0 and any beyond five are dropped, and ids are cut to 32 bits by the casts.
     * Bytes the fields leave unfilled are sent as zeros, because array() returns the whole
     * 138-byte buffer.
     */
    public void sendKeyInfo() {
        ByteBuffer key_buffer = ByteBuffer.allocate(138);
        key_buffer.putShort((short) 514);
        key_buffer.put(authKeyRecord.getKeyOption());
        key_buffer.putInt((int) authKeyRecord.getRoom());     //key room id
        key_buffer.putInt((int) ((authKeyRecord.getStayRooms() == null || authKeyRecord.getStayRooms().size() < 1) ? 0 : authKeyRecord.getStayRooms().get(0)));
        key_buffer.putInt((int) ((authKeyRecord.getStayRooms() == null || authKeyRecord.getStayRooms().size() < 2) ? 0 : authKeyRecord.getStayRooms().get(1)));
        key_buffer.putInt((int) ((authKeyRecord.getStayRooms() == null || authKeyRecord.getStayRooms().size() < 3) ? 0 : authKeyRecord.getStayRooms().get(2)));
        key_buffer.putInt((int) ((authKeyRecord.getStayRooms() == null || authKeyRecord.getStayRooms().size() < 4) ? 0 : authKeyRecord.getStayRooms().get(3)));
        key_buffer.putInt((int) ((authKeyRecord.getStayRooms() == null || authKeyRecord.getStayRooms().size() < 5) ? 0 : authKeyRecord.getStayRooms().get(4)));
        key_buffer.putLong(authKeyRecord.getCheckIn().getTime());
        key_buffer.putLong(authKeyRecord.getCheckOut().getTime());
        key_buffer.putShort((short) authKeyRecord.getTimeZone());

        // The name is cut to its first 30 UTF-8 bytes or zero-padded to 30; for example, a 4-byte
        // name is followed by 26 zero bytes.
        byte[] nameBytes = authKeyRecord.getKeyName().getBytes(Charset.forName("UTF-8"));
        if (nameBytes.length >= 30) {
            key_buffer.put(nameBytes, 0, 30);
        } else {
            key_buffer.put(nameBytes);
            // つめる
            key_buffer.put(new byte[30 - nameBytes.length]);
        }
        // The status saved by logErrorData is appended only while its error code is nonzero;
        // otherwise the same 16 bytes are sent as zeros.
        StatusStore statusStore = StatusStore.getInstance(this);
        if (statusStore != null && statusStore.getError() != 0) {
            key_buffer.putInt((int) statusStore.getRoom());
            key_buffer.put((byte) statusStore.getError());
            key_buffer.put((byte) statusStore.getRoomType());
            key_buffer.put((byte) statusStore.getSpNo());
            key_buffer.put((byte) statusStore.getBattery());

            Date date = statusStore.getDate();
            key_buffer.putLong(date.getTime());
        } else {
            key_buffer.putInt(0);
            key_buffer.put((byte) 0x00);
            key_buffer.put((byte) 0x00);        // ROOM type
            key_buffer.put((byte) 0x00);        // spNo
            key_buffer.put((byte) 0x00);        // バッテリ残量

            key_buffer.putLong(0);
        }
        byte[] key_writeValue = key_buffer.array();

        // 送信
        log("送信:ATTデータ");
        sendCommand(key_writeValue, (byte) 3, 2000);
    }

    /**
     * Sends command 513 followed by the key's four card data pieces in order, with the rest of the
     * 222-byte buffer sent as zeros. The pieces together must fit in the 220 bytes after the
     * command, or put throws BufferOverflowException.
     */
    public void sendCardData() {
        ByteBuffer buffer = ByteBuffer.allocate(222);
        buffer.putShort((short) 513);
        buffer.put(authKeyRecord.getCardData1());
        buffer.put(authKeyRecord.getCardData2());
        buffer.put(authKeyRecord.getCardData3());
        buffer.put(authKeyRecord.getCardData4());

        byte[] key_writeValue = buffer.array();

        // 送信
        log("送信:カードデータ");
        sendCommand(key_writeValue, (byte) 3, 1500);
    }

    /**
     * Uses the same 513 command as sendCardData, but the body is the card data kept in
     * ConnectCounter rather than the loaded key's.
     */
    public void sendCardDataVerify() {
        ByteBuffer buffer = ByteBuffer.allocate(222);
        buffer.putShort((short) 513);
        buffer.put(dataStore.getCardData());

        byte[] key_writeValue = buffer.array();

        // 送信
        log("送信:カードデータVERIFY");
        sendCommand(key_writeValue, (byte) 3, 2000);
    }

    /**
     * Sends command 0x0301 plus one byte, and returns true whatever sendCommand does.
     */
    public boolean sendRssiThreshold(byte rssi) {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.putShort((short)0x0301); //SET RSSI
        buffer.put(rssi);

        byte[] value = buffer.array();

        log("送信:RSSI閾値");

        sendCommand(value, (byte) 3, 200);
        return true;
    }

    @Override
    protected void onPayload(byte req_type, byte[] validData, int length) {
        // The hex dump covers only the first length bytes, the valid range the handlers are told
        // about.
        log(String.format("受信:%02x:%s", req_type, ByteUtils.toHexString(validData, 0, length)));
        switch (req_type) {
            case 0:
                // コマンドレスポンス、受信処理
                handleResponse(validData, length);
                break;
            case 1:
                // データ、受信処理
                handleDataPacket(validData, length);
                break;
            case 2:
                // コマンド、受信処理
                handleCommand(validData, length);
                break;
            // Other request types are logged above and then dropped.
            default:
                break;
        }
    }

    @Override
    protected void onConnected() {
        // Connection and send-complete events go to whichever handler the last scan action chose.
        scanState.onConnected();
    }

    @Override
    protected void onDisconnected() {
        // 切断時、broadcastエラーコードを送信
        if (scanState == recvState) {
            // In a recv session, the default 254 becomes 249 only when no scanResult was recorded.
            if (resultCode == 254) {
                if (scanResult == null) {
                    resultCode = 249;
                }
            }
            broadcastKeyId(resultCode, recvKeyId);
        } else if(scanState == setRssiState) {
            // In a set_rssi session, 254 always becomes 249, whether or not a device was found,
            // and the result goes out with notify type 102.
            if(resultCode == 254){
                resultCode = 249;
            }
            sendResultBroadcast(102, resultCode);
        } else {
            // In an auth session, a found device's address, room and room type are reported with
            // the current resultCode. Otherwise 254 is refined by scanCount: 0 gives 249, 1 gives
            // 250, and 2 keeps 254.
            if (scanResult != null) {
                String serial = scanResult.address;
                long roomId = scanResult.roomId;
                int roomType = scanResult.roomType;
                broadcastResult(serial, 100, resultCode, roomId, roomType);
            } else {
                if (resultCode == 254) {
                    if (scanCount == 0) {
                        resultCode = 249;
                    } else if (scanCount == 1) {
                        resultCode = 250;
                    }
                }
                broadcastResult("", 100, resultCode, 0, 0);
            }
        }
    }

    @Override
    protected void onSendComplete() {
        scanState.onSendComplete();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dataStore = ConnectCounter.getInstance(this);
        // 254 is the starting result, and every remapping in onDisconnected keys on it, so any
        // other code set during the session is broadcast unchanged.
        resultCode = 254;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one whose ext_serial fails SignatureVerifier.isValid, reaches
        // _onStartCommand as null, which only calls stopOrDisconnect.
        if (intent == null) {
            return _onStartCommand(intent, flags, startId);
        }

        String serialKey = null;
        String serialKeyInventor = intent.getStringExtra("ext_serial");
        if (SignatureVerifier.isValid(serialKeyInventor)) {
            serialKey = serialKeyInventor;
        }

        if (serialKey == null) {
            return _onStartCommand(null, flags, startId);
        }

        return _onStartCommand(intent, flags, startId);
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service after
     * killing it.
     */
    private int _onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopOrDisconnect();
            return START_NOT_STICKY;
        }

        if ("action_scan_stop".equals(intent.getAction())) {
            // A stop request while already waiting to disconnect or stop is ignored, so teardown
            // does not start twice. Otherwise the scan stops and 252 is broadcast on disconnect,
            // with no remapping.
            if (state == BleState.WAIT_DISC || state == BleState.WAIT_STOP) {
                // すでに接続／切断処理をしているのでなにもしない
                return START_NOT_STICKY;
            }
            stopScan();
            resultCode = 252;
            stopOrDisconnect();
            return START_NOT_STICKY;
        }

        int timeout;

        // Runs after the null and stop paths have returned but before any action is handled,
        // because a service started with startForegroundService must enter the foreground
        // promptly.
        startForegroundNotification();

        if ("action_auth".equals(intent.getAction())) {
            // 未接続以外はscanに入らない
            if (state != BleState.DISC) {
                return START_NOT_STICKY;
            }

            long keyId = intent.getLongExtra("ext_key_id", -1);
            // A key id with no stored record ends the session with 251 before any scan starts.
            authKeyRecord =  (KeyDbRecord)loadKey(keyId);
            if (authKeyRecord == null) {
                log("鍵データがありません");
                resultCode = 251;
                stopOrDisconnect();

                return START_NOT_STICKY;
            }

            scanState = authState;
            // When an extra is absent, the defaults are -70 and -65 dBm thresholds, a 10000 scan
            // timeout and key cache on. getStringArrayExtra gives null, so there is no address
            // filter.
            rssiThreshold = intent.getIntExtra("ext_rssi_th", -70);
            commonRssiThreshold = intent.getIntExtra("ext_common_rssi_th", -65);
            timeout = intent.getIntExtra("ext_scan_timeout", 10000);
            useKeyCache = intent.getBooleanExtra("ext_key_cache", true);
            filterAddresses = intent.getStringArrayExtra("ext_filter_mac");
            scanMode = 0;

            log(String.format(Locale.US, "scan_auth room=%d", authKeyRecord.getRoom()));

        } else if ("action_recv".equals(intent.getAction())) {
            // 未接続以外はscanに入らない
            if (state != BleState.DISC) {
                return START_NOT_STICKY;
            }

            scanState = recvState;

            rssiThreshold = intent.getIntExtra("ext_rssi_th", -70);
            timeout = intent.getIntExtra("ext_scan_timeout", 10000);

            // recvRoomId is -1 when ext_recv_room is absent; parseScanRecord and isRoomMatch both
            // compare against it.
            recvRoomId = intent.getLongExtra("ext_recv_room", -1);

            scanMode = 60;

            log(String.format(Locale.US, "scan_recv room=%d", recvRoomId));

        } else if ("action_set_rssi".equals(intent.getAction())) {
            // 未接続以外はscanに入らない
            if (state != BleState.DISC) {
                return START_NOT_STICKY;
            }

            // set_rssi loads no key, so parseScanRecord ignores room ids in this mode.
            scanState = setRssiState;

            rssiThreshold = intent.getIntExtra("ext_rssi_th", -70);
            commonRssiThreshold = intent.getIntExtra("ext_common_rssi_th", -65);
            timeout = intent.getIntExtra("ext_scan_timeout", 10000);

            rssiToSet = intent.getByteExtra("ext_set_rssi", (byte) 0);
        } else {
            // An unrecognised action keeps whatever scanState is already set and scans with a 1000
            // timeout.
            timeout = 1000;
        }


        // 未接続以外の時に複数要求された場合は再度scanしない
        if (state == BleState.DISC) {
            if (!checkBluetoothReady()) {
                // 253 is reported when Bluetooth is not ready. A failed startScan keeps the
                // current resultCode, so onDisconnected can still remap 254.
                resultCode = 253;
                stopOrDisconnect();
                return START_NOT_STICKY;
            }
            if (!startScan(timeout)) {
                log("スキャンの開始に失敗しました");
                stopOrDisconnect();
                return START_NOT_STICKY;
            }
        }

        return START_NOT_STICKY;
    }
}
