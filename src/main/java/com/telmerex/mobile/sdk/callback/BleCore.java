/*
 * Joins the plugin's BLE services and readers to Android Bluetooth. initialize must run first: it
 * builds the ServiceRegistry and SessionManager with this object as their connector and listener,
 * registers the adapter receiver and reports both roles' states. addService and removeService
 * start or stop the one shared scan, or serve and advertise through the GATT server. Scan results
 * and server connections go to the DeviceListener, and onSessionDiscovered tells a central reader
 * from a peripheral one by whether scanned holds a result, which it does only while scanCallback
 * is calling onDeviceFound. Android's GATT callbacks are posted to the main-looper handler before
 * they touch the maps and flags.
 */
package com.telmerex.mobile.sdk.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.ble2.ServiceRegistry;
import com.telmerex.mobile.sdk.blelib.BleErrorCode;
import com.telmerex.mobile.sdk.blelib.BleLibException;
import com.telmerex.mobile.sdk.blemodel.ServiceState;
import com.telmerex.mobile.sdk.blestate.BleFailureReason;
import com.telmerex.mobile.sdk.blestate.BleState;
import com.telmerex.mobile.sdk.bluetooth.SessionListener;
import com.telmerex.mobile.sdk.bluetooth.SessionManager;
import com.telmerex.mobile.sdk.bluetooth2.BluetoothReader;
import com.telmerex.mobile.sdk.connection.DeviceListener;
import com.telmerex.mobile.sdk.connection.ServiceConnector;
import com.telmerex.mobile.sdk.ifacedata.RuntimeConfig;
import com.telmerex.mobile.sdk.lib.BleDevice;
import com.telmerex.mobile.sdk.lib.BleReader;
import com.telmerex.mobile.sdk.status.SessionError;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The BLE engine, over Android's BLE API. A BleService (built from an id, a role and an id mode)
 * is what goes on the air.
 * <p>
 * Central role: it scans for readers advertising an enabled service, reports each advertisement,
 * connects to a connectable reader and, while connected, reads the request the reader puts in the
 * service's read characteristic, hands it to the callback and writes the answer to the write
 * characteristic, asking again after the poll interval until the reader has no request left (an
 * empty value), when it disconnects.
 * <p>
 * Peripheral role: it serves the enabled services in a GATT server and advertises the first; a
 * reader writes a request (answered into the reader's buffer, which it then reads) or data
 * without response.
 * <p>
 * Its work runs on the main looper; the Bluetooth adapter going off and on takes the services off
 * and puts them on again.
 */
public class BleCore implements ServiceConnector, SessionListener {

    /** The manufacturer id under which a reader advertises its TLV payload. */
    private static final int COMPANY_ID = 0x0A5B;

    /**
     * Set by initialize and read without null checks, so every other method assumes initialize has
     * run; adapter stays null when there is no Bluetooth manager.
     */
    private Context context;
    private ReaderCallback callback;
    private RuntimeConfig config;
    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private Handler handler;
    private ServiceRegistry registry;
    private SessionManager sessions;
    private DeviceListener deviceListener;

    /**
     * Central connections keyed by device address; an entry lives from connect until a disconnect
     * event or the connect timeout, connected or not, so onSessionDiscovered never connects one
     * address twice.
     */
    private final Map<String, Link> links = new HashMap<>();
    /**
     * Readers connected to the GATT server, keyed by address, from onSessionDiscovered until
     * onSessionLost.
     */
    private final Map<String, BluetoothReader> served = new HashMap<>();
    /**
     * Insertion order matters: when the advertised service is removed, the oldest remaining one is
     * advertised next.
     */
    private final Map<UUID, BleService> peripherals = new LinkedHashMap<>();
    /**
     * Elapsed-realtime times of scan starts, oldest first; openSession drops those older than the
     * scan window before comparing the count with the limit.
     */
    private final ArrayDeque<Long> scanStarts = new ArrayDeque<>();
    /**
     * One scan serves every central service; cleared when the last central service goes, when the
     * scan fails and when Bluetooth goes off.
     */
    private boolean scanning;
    private BluetoothGattServer server;
    /**
     * The single peripheral service on the air; null when nothing is advertised or the start
     * failed.
     */
    private BleService advertised;
    /**
     * Non-null only while scanCallback hands a result to the DeviceListener; scannedService keeps
     * the last matched service, which connect gives the new Link.
     */
    private ScanResult scanned;
    private BleService scannedService;

    /**
     * Going off clears the scan flag, the advertised service, the served services and the server,
     * so that later addService calls start all of them anew instead of returning early as if they
     * still ran.
     */
    private final BroadcastReceiver adapterState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR and, like STATE_TURNING_ON, matches neither branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                reportStates();
                registry.resume();
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                registry.disableEnabled();
                scanning = false;
                advertised = null;
                peripherals.clear();
                if (server != null) {
                    server.close();
                    server = null;
                }
                reportStates();
            }
        }
    };

    /**
     * With no Bluetooth manager the adapter stays null, so isSupported is false for both roles and
     * the first report gives NotSupported for each.
     */
    public void initialize(Context context, ReaderCallback callback, byte[] key, RuntimeConfig config) {
        this.context = context;
        this.callback = callback;
        this.config = config;
        this.manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
        this.handler = new Handler(Looper.getMainLooper());
        this.registry = new ServiceRegistry(this, this);
        this.sessions = new SessionManager(this, key, this);
        context.registerReceiver(adapterState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        reportStates();
    }

    public void shutdown() {
        context.unregisterReceiver(adapterState);
        // Loops over a copy; each link is removed and closed later, when its disconnect event runs
        // on the handler.
        for (Link link : links.values().toArray(new Link[0])) {
            link.gatt.disconnect();
        }
        registry.clear();
        if (server != null) {
            server.close();
            server = null;
        }
    }

    public boolean isReady() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Whether the role can be used now: the hardware has it and Bluetooth is on.
     */
    public boolean isActive(BleDevice role) {
        return isSupported(role) && isReady();
    }

    /**
     * Puts the service for this id, role and mode on the air; false when Bluetooth is off (it goes
     * on once Bluetooth is). A central role started more often than Android allows in its window
     * fails with InterfaceOverload.
     */
    public boolean openSession(long handleId, BleDevice role, BleReader mode) {
        // An unsupported role throws rather than returning false.
        if (!isSupported(role)) {
            throw new BleLibException(BleErrorCode.GeneralError, role + " is not supported");
        }
        BleService service = new BleService(handleId, role, mode);
        // The same id, role and mode give the same uuid, so a repeated call adds nothing and only
        // reports whether that service is Enabled.
        BleService known = registry.getService(service.getUuid());
        if (known != null) {
            return known.getState() == ServiceState.Enabled;
        }
        // The overload check runs only when this call would start a scan: central role, no scan
        // running, Bluetooth on. With a 30000 ms window and a limit of 5, starts at 0, 10, 20, 25
        // and 28 s and a call at 35 s drop the 0 s start (35000 > 30000) and leave 4, so it
        // proceeds; a call at 29 s keeps all 5 and throws.
        if (role == BleDevice.BLE_Central && !scanning && isReady()) {
            long now = SystemClock.elapsedRealtime();
            while (!scanStarts.isEmpty() && now - scanStarts.peekFirst() > config.getScanWindowMillis()) {
                scanStarts.pollFirst();
            }
            if (scanStarts.size() >= config.getScanStartsPerWindow()) {
                throw new BleLibException(BleErrorCode.InterfaceOverload, "Scan started too often");
            }
        }
        // True only if the service is already Enabled when setPreEnabled returns; with Bluetooth
        // off it waits pre-enabled and the call gives false.
        registry.setPreEnabled(service, isReady());
        return service.getState() == ServiceState.Enabled;
    }

    /**
     * Takes the service for this id, role and mode off the air.
     */
    public boolean updateSession(long handleId, BleDevice role, BleReader mode) {
        // Rebuilds the uuid from the same three values; false when no such service is registered
        // or the registry's removal fails.
        BleService service = registry.getService(BleService.createUuid(handleId, role, mode));
        return service != null && registry.removeService(service);
    }

    public boolean isConnected(UUID readerUuid) {
        // A central reader counts only once its link has connected; a server-side reader counts
        // from its discovery.
        for (Link link : links.values()) {
            if (link.connected && link.reader.getReaderUuid().equals(readerUuid)) {
                return true;
            }
        }
        for (BluetoothReader reader : served.values()) {
            if (reader.getReaderUuid().equals(readerUuid)) {
                return true;
            }
        }
        return false;
    }

    public void onServiceEnabled(UUID uuid, boolean enabled) {
        BleService service = registry.getService(uuid);
        if (service == null) {
            return;
        }
        // Disabling only marks the service inactive and Disabled, with no callbacks; enabling
        // reports the subscription and then the role's state, Idle if the registry shows nothing
        // enabled.
        if (!enabled) {
            service.setActive(false);
            service.setState(ServiceState.Disabled);
            return;
        }
        service.setState(ServiceState.Enabled);
        callback.onCharacteristicSubscribed(service);
        callback.onStateChanged(service.getInterfaceType(), stateOf(service.getInterfaceType(), BleState.Idle));
    }

    public void onServiceDisabled(BleService service, boolean removed) {
        callback.onCharacteristicUnsubscribed(service, removed);
        callback.onStateChanged(service.getInterfaceType(), stateOf(service.getInterfaceType(), BleState.Idle));
    }

    // ServiceConnector: the GATT side

    @Override
    public void setListener(DeviceListener listener) {
        // The scan and server callbacks call this listener without a null check, so it must be set
        // before scanning or serving starts.
        this.deviceListener = listener;
    }

    @Override
    public boolean addService(BleService service) {
        boolean added;
        // A central service needs only the shared scan. A peripheral one is added to the server,
        // opened on first use, then advertised; because advertise returns true while another
        // service is on the air, a second peripheral service is served but advertised only after
        // the first is removed.
        if (service.getInterfaceType() == BleDevice.BLE_Central) {
            added = startScan();
        } else {
            if (server == null) {
                server = manager.openGattServer(context, serverCallback);
            }
            added = server != null && server.addService(service.getGattService()) && advertise(service);
            if (added) {
                peripherals.put(service.getUuid(), service);
            }
        }
        if (added) {
            onServiceEnabled(service.getUuid(), true);
        }
        return added;
    }

    @Override
    public boolean removeService(BleService service) {
        if (service.getInterfaceType() == BleDevice.BLE_Central) {
            // The scan stops only when the registry has no central service enabled; this branch
            // always answers true.
            if (!registry.isEnabledFor(BleDevice.BLE_Central) && scanning) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
                scanning = false;
            }
            return true;
        }
        // If this was the advertised service, advertising moves to the oldest remaining one while
        // Bluetooth is on; the result is the server removal's, so false without a server.
        peripherals.remove(service.getUuid());
        if (service.equals(advertised)) {
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
            advertised = null;
            if (!peripherals.isEmpty() && isReady()) {
                advertise(peripherals.values().iterator().next());
            }
        }
        return server != null && server.removeService(service.getGattService());
    }

    @Override
    public boolean connect(BluetoothReader reader) {
        // Relies on scannedService holding the service the reader was found for, as when
        // onSessionDiscovered calls it. A null GATT undoes the entry; otherwise the timeout is
        // armed.
        Link link = new Link(reader, scannedService);
        links.put(reader.getDevice().getAddress(), link);
        link.gatt = reader.getDevice().connectGatt(context, false, link);
        if (link.gatt == null) {
            links.remove(reader.getDevice().getAddress());
            return false;
        }
        handler.postDelayed(link.timeout, config.getConnectTimeoutMillis());
        return true;
    }

    @Override
    public boolean disconnect(BluetoothReader reader) {
        // A central link is only asked to disconnect and stays in links until its disconnect
        // event; a server-side reader has its connection cancelled; an unknown reader gives false.
        Link link = links.get(reader.getDevice().getAddress());
        if (link != null) {
            link.gatt.disconnect();
            return true;
        }
        if (server != null && served.containsKey(reader.getDevice().getAddress())) {
            server.cancelConnection(reader.getDevice());
            return true;
        }
        return false;
    }

    // SessionListener: readers the session manager found and lost

    @Override
    public void onSessionDiscovered(BluetoothReader reader) {
        // No pending scan result means the reader came from a GATT server connection, so it is a
        // peripheral-role reader, reported connected at once.
        if (scanned == null) {
            reader.setReaderInfo(BleDevice.BLE_Peripheral);
            served.put(reader.getDevice().getAddress(), reader);
            callback.onDeviceConnected(reader.getReaderUuid(), BleDevice.BLE_Peripheral);
            return;
        }
        reader.setReaderInfo(BleDevice.BLE_Central);
        reader.setServiceUuid(scannedService.getUuid());
        ScanRecord record = scanned.getScanRecord();
        // The boolean after the manufacturer data is true only when the advertisement has an entry
        // under COMPANY_ID.
        callback.onScanResult(BleDevice.BLE_Central, record.getManufacturerSpecificData(),
                record.getManufacturerSpecificData(COMPANY_ID) != null, scanned.getTimestampNanos(),
                scanned.getRssi(), record.getAdvertiseFlags(), reader.getReaderUuid(), reader.getDevice());
        // isConnectable exists only from Android O, so older versions treat every advertisement as
        // connectable; an address that already has a link is not connected again.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O || scanned.isConnectable()) && !links.containsKey(reader.getDevice().getAddress())) {
            connect(reader);
        }
    }

    @Override
    public void onSessionLost(BluetoothReader reader) {
        // A central reader is not in served, so the removal changes nothing for it; the role
        // reported is the one setReaderInfo stored.
        served.remove(reader.getDevice().getAddress());
        callback.onDeviceDisconnected(reader.getReaderUuid(), reader.getReaderInfo());
    }

    @Override
    public void onSessionFailed(BluetoothReader reader, SessionError error, String reason) {
        // Every other SessionError becomes GeneralError.
        BleFailureReason failure = error == SessionError.Timeout ? BleFailureReason.Timeout
                : error == SessionError.AbortByApp ? BleFailureReason.AbortByApp : BleFailureReason.GeneralError;
        callback.onError(reader.getReaderUuid(), reader.getReaderInfo(), failure, reason);
    }

    private boolean isSupported(BleDevice role) {
        if (adapter == null) {
            return false;
        }
        return role == BleDevice.BLE_Central || adapter.isMultipleAdvertisementSupported();
    }

    /**
     * The role's state; with no service on, it is idle (InitDone before any was asked for).
     */
    private BleState stateOf(BleDevice role, BleState idle) {
        // Checks run in order support, Bluetooth on, enabled service: a phone without
        // multiple-advertisement support reports peripheral as NotSupported even with Bluetooth
        // off.
        if (!isSupported(role)) {
            return BleState.NotSupported;
        }
        if (!isReady()) {
            return BleState.NotActivated;
        }
        if (registry.isEnabledFor(role)) {
            return role == BleDevice.BLE_Central ? BleState.Scanning : BleState.Advertising;
        }
        return idle;
    }

    private void reportStates() {
        callback.onStateChanged(BleDevice.BLE_Central, stateOf(BleDevice.BLE_Central, BleState.InitDone));
        callback.onStateChanged(BleDevice.BLE_Peripheral, stateOf(BleDevice.BLE_Peripheral, BleState.InitDone));
    }

    private boolean startScan() {
        if (scanning) {
            return true;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // No filters are given, so every advertisement in range reaches scanCallback and
        // enabledServiceIn picks out readers.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        scanStarts.addLast(SystemClock.elapsedRealtime());
        scanning = true;
        return true;
    }

    private boolean advertise(BleService service) {
        // Only one service is advertised at a time; it is recorded before Android reports the
        // start, and onStartFailure clears it.
        if (advertised != null) {
            return true;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return false;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setConnectable(true)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).build();
        AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(service.getUuid())).build();
        advertiser.startAdvertising(settings, data, advertiseCallback);
        advertised = service;
        return true;
    }

    /**
     * The enabled central service a reader's advertisement lists, or null.
     */
    private BleService enabledServiceIn(ScanRecord record) {
        if (record == null || record.getServiceUuids() == null) {
            return null;
        }
        // The first listed uuid that is an enabled central service wins.
        for (ParcelUuid uuid : record.getServiceUuids()) {
            BleService service = registry.getService(uuid.getUuid());
            if (service != null && service.getInterfaceType() == BleDevice.BLE_Central
                    && service.getState() == ServiceState.Enabled) {
                return service;
            }
        }
        return null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleService service = enabledServiceIn(result.getScanRecord());
            if (service == null) {
                return;
            }
            // scanned is set only for this call and cleared in finally even if the listener
            // throws, so a later server connection is never taken for a scan result.
            scanned = result;
            scannedService = service;
            try {
                deviceListener.onDeviceFound(result.getDevice());
            } finally {
                scanned = null;
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets the next startScan try again; Idle is reported directly, not
            // through stateOf.
            scanning = false;
            callback.onStateChanged(BleDevice.BLE_Central, BleState.Idle);
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            advertised = null;
            callback.onStateChanged(BleDevice.BLE_Peripheral, BleState.Idle);
        }
    };

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothDevice device, int status, final int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    deviceListener.onDeviceFound(device);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    deviceListener.onDeviceDisconnected(device);
                }
            });
        }

        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId,
                final BluetoothGattCharacteristic characteristic, boolean preparedWrite, final boolean responseNeeded,
                final int offset, final byte[] value) {
            handler.post(() -> {
                BluetoothReader reader = served.get(device.getAddress());
                BleService service = registry.getService(characteristic.getService().getUuid());
                // A write needing a response is answered by storing the callback's reply, empty
                // when null, at offset 0 of the reader's read buffer for the reader to read next;
                // if the buffer refuses it, the answer is GATT_FAILURE. A write without response
                // goes to onCharacteristicWrite and gets no reply.
                boolean known = reader != null && service != null;
                if (known && responseNeeded) {
                    byte[] answer = callback.onCharacteristicRead(service, value, reader.getReaderUuid());
                    known = reader.getBuffer().putRead(0, answer != null ? answer : new byte[0]);
                } else if (known) {
                    callback.onCharacteristicWrite(service, value, reader.getReaderUuid());
                }
                if (responseNeeded) {
                    server.sendResponse(device, requestId, known ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, null);
                }
            });
        }

        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset,
                BluetoothGattCharacteristic characteristic) {
            handler.post(() -> {
                BluetoothReader reader = served.get(device.getAddress());
                // Asks the buffer for at most 256 - offset bytes from offset: offset 0 asks for
                // 256, offset 100 for 156; an unknown reader or a null result fails.
                byte[] value = reader != null ? reader.getBuffer().getRead(offset, 256 - offset) : null;
                server.sendResponse(device, requestId, value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, value);
            });
        }
    };

    /**
     * One GATT connection to a reader in the central role.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothReader reader;
        final BleService service;
        BluetoothGatt gatt;
        /**
         * request is the reader's characteristic without the write property, read to get its next
         * request; answer has that property and takes the reply. Both stay null until services are
         * discovered.
         */
        BluetoothGattCharacteristic request;
        BluetoothGattCharacteristic answer;
        boolean connected;

        /**
         * Acts only if the link never connected. It closes the GATT and removes the link itself,
         * so a later disconnect event fails the identity check; the failure goes to
         * onSessionFailed as Timeout, and the DeviceListener is not told.
         */
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    gatt.disconnect();
                    gatt.close();
                    links.remove(reader.getDevice().getAddress());
                    onSessionFailed(reader, SessionError.Timeout,
                            "timeout of " + config.getConnectTimeoutMillis() + " milliseconds reached");
                }
            }
        };

        Link(BluetoothReader reader, BleService service) {
            this.reader = reader;
            this.service = service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            handler.post(() -> {
                // The flag makes a repeated connected event a no-op; service discovery then starts
                // the request loop.
                if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                    connected = true;
                    handler.removeCallbacks(timeout);
                    callback.onDeviceConnected(reader.getReaderUuid(), BleDevice.BLE_Central);
                    this.gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && links.get(reader.getDevice().getAddress()) == this) {
                    links.remove(reader.getDevice().getAddress());
                    handler.removeCallbacks(timeout);
                    this.gatt.close();
                    deviceListener.onDeviceDisconnected(reader.getDevice());
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                BluetoothGattService remote = this.gatt.getService(service.getUuid());
                if (remote != null) {
                    // Each characteristic of the local definition is looked up by uuid in the
                    // reader's service; a missing service or characteristic, or a read that cannot
                    // start, disconnects.
                    for (BluetoothGattCharacteristic own : service.getGattService().getCharacteristics()) {
                        BluetoothGattCharacteristic theirs = remote.getCharacteristic(own.getUuid());
                        if ((own.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                            answer = theirs;
                        } else {
                            request = theirs;
                        }
                    }
                }
                if (request == null || answer == null || !this.gatt.readCharacteristic(request)) {
                    this.gatt.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The value is copied before posting, so the task owns its bytes.
            final byte[] read = value != null ? value.clone() : null;
            handler.post(() -> answer(read, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is taken in the callback itself, not inside the posted task.
            final byte[] read = characteristic.getValue();
            handler.post(() -> answer(read, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Closes the loop read, answer, write, wait: after the poll interval the next request
            // is read, unless this link is no longer registered.
            handler.postDelayed(() -> {
                if (links.get(reader.getDevice().getAddress()) == this && !this.gatt.readCharacteristic(request)) {
                    this.gatt.disconnect();
                }
            }, config.getPollIntervalMillis());
        }

        /**
         * An empty request, or a failed read, ends the connection.
         */
        @SuppressWarnings("deprecation")
        private void answer(byte[] read, int status) {
            // Disconnecting here lets onConnectionStateChange remove the link and close the GATT;
            // a null reply is written as an empty value.
            if (status != BluetoothGatt.GATT_SUCCESS || read == null || read.length == 0) {
                gatt.disconnect();
                return;
            }
            byte[] reply = callback.onCharacteristicRead(service, read, reader.getReaderUuid());
            answer.setValue(reply != null ? reply : new byte[0]);
            if (!gatt.writeCharacteristic(answer)) {
                gatt.disconnect();
            }
        }
    }
}
