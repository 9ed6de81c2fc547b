package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.codec.AdvertiseIds;
import app.codec.BleReaderConfig;
import app.codec.ModeDispatcher;

/**
 * How the phone looks for readers over BLE: which lock service codes, how hard it scans, how
 * near a reader must be, and which triggers decide openings. Scan mode, sensitivity and lock
 * service codes may change while scanning runs.
 */
public final class ScanConfiguration implements AdvertiseIds {

    // The Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB; a lock service code takes
    // the place of its first 32 bits, the way a short Bluetooth UUID is widened.
    private static final long BASE_UUID_LOW_MSB = 0x0000_1000L;
    private static final long BASE_UUID_LSB = 0x8000_0080_5F9B_34FBL;

    private final OpeningTriggerMediator rootOpeningTrigger;
    private final BluetoothMode bluetoothMode;
    /**
     * Volatile and replaced whole, never changed in place, so each reader of the field sees one
     * complete set of codes.
     */
    private volatile List<Integer> lockServiceCodes;
    private volatile ScanMode scanMode;
    private volatile RssiSensitivity rssiSensitivity;
    private final ModeDispatcher modeDispatcher = new ModeDispatcher();
    private final ReaderScanningParams readerScanningParams = new ReaderScanningParams();

    private ScanConfiguration(Builder builder) {
        this.rootOpeningTrigger = new OpeningTriggerMediator(builder.openingTriggers);
        this.lockServiceCodes = builder.lockServiceCodes;
        this.scanMode = builder.scanMode;
        this.rssiSensitivity = builder.rssiSensitivity;
        this.bluetoothMode = builder.bluetoothMode;
    }

    public OpeningTriggerMediator getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    public ScanMode scanMode() {
        return scanMode;
    }

    public RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    /** Each lock service code, in the given order, with the service UUID readers advertise it under. */
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        Map<Integer, UuidPair> uuids = new LinkedHashMap<>();
        // The field is read once here, so a concurrent setLockServiceCodes takes effect on the
        // next call.
        for (Integer code : lockServiceCodes) {
            // The mask stops a negative code from sign-extending into the low bits. Code 0xFEED
            // gives msb 0x0000FEED00001000, that is UUID 0000feed-0000-1000-8000-00805f9b34fb. A
            // duplicate code keeps one entry, at its first position.
            long msb = ((code & 0xFFFF_FFFFL) << 32) | BASE_UUID_LOW_MSB;
            uuids.put(code, new UuidPair(new UUID(msb, BASE_UUID_LSB)));
        }
        return Collections.unmodifiableMap(uuids);
    }

    // This configuration sets no scan filter or settings of its own, and scans only while the app
    // is in the foreground: the scanner then builds its filters and settings from the scan mode.
    public ScanFilter.Builder scanFilterBuilder() {
        return null;
    }

    public ScanSettings scanSettings() {
        return null;
    }

    public boolean allowBackgroundScanning() {
        return false;
    }

    /** A reader is forgotten this long after its last advertisement. */
    public long scanTimeout() {
        // In milliseconds. With cleanup every 1000 ms, a silent reader may stay listed for up to
        // about 6000 ms.
        return 5000;
    }

    /** How often the readers heard are checked for that. */
    public long scanCleanupInterval() {
        return 1000;
    }

    /**
     * What a reader that sends no manufacturer data is taken to say: it takes openings (priority
     * 1) from an RSSI of -65 dBm, by proximity.
     */
    public byte[] defaultAdvertisementVendorData() {
        return new byte[] {1, -65, 1};
    }

    /** How the phone connects to a reader's GATT: BLE's, for the lock service codes. */
    public BleReaderConfig getReaderConnectionParams() {
        // A new config on each call, holding the codes current at that moment.
        return new BleReaderConfig(lockServiceCodes);
    }

    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    /** Adds a reader session that scans with this configuration. */
    public void setupAll(ModeDispatcher.Listener listener) {
        modeDispatcher.add(listener);
    }

    /** Forgets the reader sessions. */
    public void releaseAll() {
        // Every listener is dropped at once; no single one can be removed.
        modeDispatcher.clear();
    }

    /** Replaces the lock service codes scanned for. */
    public void setLockServiceCodes(Integer... lockServiceCodes) {
        // Cloned, so later changes to the caller's array do not reach the scan. A null array
        // throws NullPointerException. An empty call leaves no codes.
        this.lockServiceCodes = Collections.unmodifiableList(Arrays.asList(lockServiceCodes.clone()));
    }

    public void setScanMode(ScanMode scanMode) {
        // Only the field changes; the scanner sees the new mode the next time it reads it.
        this.scanMode = scanMode;
    }

    public void setRssiSensitivity(RssiSensitivity rssiSensitivity) {
        this.rssiSensitivity = rssiSensitivity;
    }

    /**
     * Starts from central mode, balanced power use and normal sensitivity.
     */
    public static final class Builder {

        private final OpeningTrigger[] openingTriggers;
        private final List<Integer> lockServiceCodes;
        private ScanMode scanMode = ScanMode.OPTIMIZE_POWER_CONSUMPTION;
        private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;
        private BluetoothMode bluetoothMode = BluetoothMode.CENTRAL;

        public Builder(OpeningTrigger[] openingTriggers, Integer[] lockServiceCodes) {
            // Both arrays are copied, so the caller may reuse them after building. A null array
            // throws NullPointerException here.
            this.openingTriggers = openingTriggers.clone();
            this.lockServiceCodes = Collections.unmodifiableList(Arrays.asList(lockServiceCodes.clone()));
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        /**
         * Takes the mode when this device can serve it: a mode with the peripheral side needs a
         * Bluetooth adapter that can advertise. Otherwise the mode stays as it was.
         */
        public Builder setBluetoothModeIfSupported(BluetoothMode bluetoothMode) {
            // A mode without the peripheral side is taken without checking the adapter.
            if (!bluetoothMode.peripheral || canAdvertise()) {
                this.bluetoothMode = bluetoothMode;
            }
            return this;
        }

        private static boolean canAdvertise() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter means no Bluetooth, which is treated as unable to advertise.
            return adapter != null && adapter.isMultipleAdvertisementSupported();
        }

        public ScanConfiguration build() {
            // Each build makes its own mediator, so two configurations never share a trigger list.
            return new ScanConfiguration(this);
        }
    }
}
