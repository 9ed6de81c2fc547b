package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.server.EndpointServer;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;
import com.facebook.react.bridge.WritableNativeMap;
import com.zalberix.android.app.MainApplication;
import com.zalberix.android.app.TheApp;
import com.zalberix.android.app.mobilekeys.MobileKeyModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * BLE scanning and opening from the app's start, through MobileKeyModule as JavaScript calls it:
 * the scan service, the readers it hears (played through Robolectric's Bluetooth shadows) and an
 * opening over GATT. initMobileKeys stops where MobileKeysApi.initialize builds MobileKeyStore
 * (a hidden class name), after it has made the reader connection controller; past that stop the
 * SDK's mobile keys are TestSdk's.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanningTest {
    private static final String READER = "00:11:22:33:44:55";
    /** A reader's status payload: standard format, not unlocked, because the card has expired. */
    private static final byte[] EXPIRED = {1, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    private final EndpointServer server = new EndpointServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<Throwable> sessionThreadFailures = new ArrayList<>();
    private Thread.UncaughtExceptionHandler uncaught;
    private MobileKeyModule module;
    @Rule
    public final TestName test = new TestName();

    @Before
    public void startTheApp() throws Exception {
        server.start();
        server.addInvitation("KNOWN");
        uncaught = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> sessionThreadFailures.add(thrown));
        shadowOf(adapter).setEnabled(true);
        // Unless a test is about the peripheral side, a phone that cannot advertise: the app's scan
        // configuration stays central (else it is dual).
        shadowOf(adapter).setIsMultipleAdvertisementSupported(test.getMethodName().contains("Peripheral"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        assertEquals("MobileKeyStore.<init>", Stops.where(assertThrows(ClassNotFoundException.class, MainApplication.Companion::initMobileKeys)));
        assertFalse(MobileKeysApi.getInstance().isInitialized());
        set("mobileKeys", new TestSdk(app).keys);
        assertTrue(MobileKeysApi.getInstance().isInitialized());
        TheApp.host();
        module = TheApp.module(MobileKeyModule.class);
    }

    @After
    public void stopTheApp() throws Exception {
        BleScanService.stopScanning(app);
        set("mobileKeys", null);
        set("readerConnectionController", null);
        Thread.setDefaultUncaughtExceptionHandler(uncaught);
        server.stop();
    }

    private static void set(String field, Object value) throws Exception {
        Field declared = MobileKeysApi.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(MobileKeysApi.getInstance(), value);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Object event : TheApp.events("MOBILE_KEY_EVENT")) statuses.add(((WritableNativeMap) event).getString("endPointStatus"));
        return statuses;
    }

    /** Sets the endpoint up and updates it, as JavaScript does; with a key, the module starts scanning. */
    private Intent keysThenScanning() {
        module.mobileKeySetup("KNOWN");
        TheApp.idleUntil(() -> statuses().size() == 1);
        module.updateEndpoint();
        TheApp.idleUntil(() -> statuses().size() == 2);
        assertEquals(List.of("REGISTERED", "UPDATED"), statuses());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, BleScanService.class), started.getComponent());
        return started;
    }

    /** Plays the system: the service the app started in the foreground is created and handed its intent. */
    private ServiceController<BleScanService> run(Intent intent) {
        ServiceController<BleScanService> service = Robolectric.buildService(BleScanService.class, intent).create().startCommand(0, 1);
        TheApp.idleUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return service;
    }

    /**
     * startScanningBlu (here, as updateEndpoint's completion calls it once the key list has a key,
     * and again from JavaScript): HCE enabled, BleScanService started in the foreground with the
     * app's "unlock" notification, scanning; stopScanningBlu stops the service, and its session
     * stops scanning.
     */
    @Test
    public void startScanningBluRunsTheScanServiceInTheForegroundUntilStopScanningBlu() {
        Intent started = keysThenScanning();
        module.startScanningBlu();
        assertEquals(started.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, HceService.class)));

        ServiceController<BleScanService> service = run(started);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("unlock", shown.getChannelId());
        assertSame(shown, service.get().getForegroundNotification());

        module.stopScanningBlu();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BleScanService.class)));
        service.destroy();
        TheApp.idleUntil(() -> shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()
                && service.get().getForegroundNotification() == null);
        assertTrue(sessionThreadFailures.isEmpty());
    }

    /**
     * The scan service started while the keys API is not initialized stops without scanning;
     * started again once the API is initialized, it scans.
     */
    @Test
    public void theScanServiceStartedBeforeTheKeysApiScansWhenStartedAgainAfterIt() throws Exception {
        Object keys = MobileKeysApi.getInstance().getMobileKeys();
        set("mobileKeys", null);
        Robolectric.buildService(BleScanService.class, new Intent(app, BleScanService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        set("mobileKeys", keys);
        run(new Intent(app, BleScanService.class));
        assertTrue(sessionThreadFailures.isEmpty());
    }

    /**
     * A reader heard far away becomes a Reader that listReaders returns; after
     * startClosestLockTrigger it comes near, is opened over GATT (its SELECT of the SEOS applet
     * answered by the keys), and ends with a status payload that says the card expired: the module
     * sends DOOR_OPENED and KEY_EXPIRED to JavaScript.
     */
    @Test
    public void aReaderHeardIsListedAndOpenedOnceNearAfterStartClosestLockTrigger() {
        run(keysThenScanning());
        PlayedReader reader = new PlayedReader(READER);
        ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        reader.advertise(-90);
        TheApp.idleUntil(() -> controller.countReaders() == 1);
        Reader heard = controller.listReaders().get(0);
        assertEquals(READER, ((ScanFilterReader) heard).address());
        assertFalse(((ScanFilterReader) heard).isInProximity());

        module.startClosestLockTrigger(1);
        reader.advertise(-40);
        TheApp.idleUntil(() -> statuses().size() == 4);
        assertEquals(List.of("REGISTERED", "UPDATED", "DOOR_OPENED", "KEY_EXPIRED"), statuses());
        assertEquals(List.of("6F088406F053454F53019000"), reader.answers);
        assertTrue(sessionThreadFailures.isEmpty());
    }

    /**
     * Bluetooth switched off while scanning: the session's Bluetooth receiver asks the central side
     * to start again once the time of the change is known, which GuardedLoadTimestampTask reads
     * from a class whose name is hidden: it stops there, on the session's thread.
     */
    @Test
    public void bluetoothOffStopsAtTheHiddenClockOfTheRestart() {
        run(keysThenScanning());
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TheApp.idleUntil(() -> !sessionThreadFailures.isEmpty());
        assertTrue(sessionThreadFailures.get(0) instanceof ClassNotFoundException);
        assertEquals("GuardedLoadTimestampTask.run", Stops.where(sessionThreadFailures.get(0)));
        com.facebook.react.bridge.Promise on = new com.facebook.react.bridge.Promise();
        module.deviceHasBluetoothTurnedOn(on);
        assertEquals(false, on.value);
    }

    /**
     * On a phone that can advertise the app scans in both modes: while no reader heard takes
     * openings (its priority byte is 0), the peripheral side starts too — its GATT server opens —
     * and stops where the advertiser reaches for Bluetooth's service by a hidden name.
     */
    @Test
    public void thePeripheralSideStopsAtTheAdvertisersHiddenBluetoothService() {
        run(keysThenScanning());
        new PlayedReader(READER).advertise(-90, new byte[] {6, (byte) 0xFF, 0, 0, 0, -65, 1});
        TheApp.idleUntil(() -> !sessionThreadFailures.isEmpty());
        assertTrue(sessionThreadFailures.get(0) instanceof NullPointerException);
        assertEquals("BleAdvertiser.getAdvertiser", Stops.where(sessionThreadFailures.get(0)));
    }

    /**
     * A reader (lock) as the SDK meets it through Robolectric's Bluetooth shadows: it advertises the
     * service UUID of lock service code 1, takes the GATT connection, and once the phone's
     * notifications are on sends 00 and a SELECT of the SEOS applet, keeps the phone's answer, and
     * ends with 01 and its status payload.
     */
    private static final class PlayedReader {
        final List<String> answers = new ArrayList<>();
        private final BluetoothDevice device;
        private final UUID service;
        private final Handler main = new Handler(Looper.getMainLooper());
        private BluetoothGatt gatt;
        private BluetoothGattCallback phone;
        private BluetoothGattCharacteristic exchange;

        PlayedReader(String address) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            service = MobileKeysApi.getInstance().getReaderConnectionController().getScanConfiguration()
                    .lockServiceCodeUuids().get(1).getServiceUuid();
            shadowOf(device).setGattConnectionInterceptor(this::connected);
        }

        void advertise(int rssi) {
            advertise(rssi, new byte[0]);
        }

        /** Advertises the service UUID, then the given AD structures. */
        void advertise(int rssi, byte[] more) {
            byte[] uuid = new byte[16];
            long msb = service.getMostSignificantBits();
            long lsb = service.getLeastSignificantBits();
            for (int i = 0; i < 8; i++) {
                uuid[i] = (byte) (lsb >>> (8 * i));
                uuid[8 + i] = (byte) (msb >>> (8 * i));
            }
            byte[] record = new byte[18 + more.length];
            record[0] = 17;
            record[1] = 0x07;
            System.arraycopy(uuid, 0, record, 2, 16);
            System.arraycopy(more, 0, record, 18, more.length);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
            for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        private void connected(BluetoothGatt gatt) {
            this.gatt = gatt;
            phone = shadowOf(gatt).getGattCallback();
            BluetoothGattService readerService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            exchange = new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            exchange.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            readerService.addCharacteristic(exchange);
            shadowOf(gatt).addDiscoverableService(readerService);
            shadowOf(gatt).allowCharacteristicNotification(exchange);
            shadowOf(gatt).setGattCallback(new Listening());
            main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        }

        @SuppressWarnings("deprecation")
        private void send(byte kind, byte[] content) {
            byte[] message = new byte[content.length + 1];
            message[0] = kind;
            System.arraycopy(content, 0, message, 1, content.length);
            main.post(() -> {
                exchange.setValue(message);
                phone.onCharacteristicChanged(gatt, exchange);
            });
        }

        /** The phone's GATT callback, with the reader listening to what the phone writes. */
        private final class Listening extends BluetoothGattCallback {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                phone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                phone.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(gatt, descriptor, status);
                send((byte) 0, SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes());
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                phone.onCharacteristicWrite(gatt, characteristic, status);
                byte[] value = characteristic.getValue();
                answers.add(HexUtils.toHex(java.util.Arrays.copyOfRange(value, 1, value.length)));
                send((byte) 1, EXPIRED);
            }
        }
    }
}
