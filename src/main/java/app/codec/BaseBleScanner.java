/*
 * Base for a BLE scanner that runs its scan lifecycle through a BleScanRunner. Starting a scan
 * posts the subclass's checkScanAllowed as a task, and stopping removes that task from the runner
 * and posts hasPendingScan as cleanup. Subclasses supply the scan decision, the result handling
 * and the enable callback. They reach the shared runner, context, settings and settings provider
 * through the getters.
 */
package app.codec;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseBleScanner {

    private static final Logger LOG = LoggerFactory.getLogger(BaseBleScanner.class);

    private final BleScanRunner runner;
    private final Context context;
    private final ScanSettingsProvider settingsProvider;
    private final BleSettings settings;

    /**
     * Both tasks are created once, so removeCallbacks in stopScanning gets the same Runnable
     * instance that startScan posted. The booleans returned by the wrapped methods are discarded.
     */
    private final Runnable scanTask;
    private final Runnable cleanupTask;

    public BaseBleScanner(BleScanRunner runner, Context context, ScanSettingsProvider settingsProvider, BleSettings settings) {
        this.runner = runner;
        this.context = context;
        this.settingsProvider = settingsProvider;
        this.settings = settings;
        scanTask = this::checkScanAllowed;
        cleanupTask = this::hasPendingScan;
    }

    public BluetoothManager getBluetoothManager() {
        // Looks up a system service by a name computed at runtime and casts it to
        // BluetoothManager; a service of any other type would throw ClassCastException here.
        return (BluetoothManager) context.getSystemService(StringDecryptor.decryptAlt("", (char)(Xoroshiro128Source.getSeed() ^ 0x948253da), (char)(SeededLongSource.nextInt() ^ 0x10713c47)));
    }

    public abstract boolean checkScanAllowed();

    public abstract boolean hasPendingScan();

    public abstract void onScanEnabled(boolean enabled);

    public void startScan() {
        // With Bluetooth LE off, nothing is queued and no scan starts.
        if (!BleSupportHelper.isBleEnabled(context)) {
            return;
        }
        runner.postDelayed(scanTask, 0L);
    }

    public BleSettings getSettings() {
        return settings;
    }

    public void restartScan() {
        // Stopping first removes any scan task still waiting, so the restart does not leave a
        // stale task queued next to the new one.
        stopScanning();
        startScan();
    }

    public void stopScanningOnly() {
        stopScanning();
    }

    public ScanSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public void scheduleScan() {
        startScan();
    }

    public abstract boolean onScanResult(String macAddress, byte[] scanData);

    public Context getContext() {
        return context;
    }

    public BleScanRunner getRunner() {
        return runner;
    }

    public void stopScanning() {
        // The queued scan is removed before cleanup is posted, so a scan that was requested but
        // has not yet run does not fire after the stop.
        runner.removeCallbacks(scanTask);
        runner.post(cleanupTask);
    }
}
