/*
 * Base class for a BLE scan-and-connect loop that runs on a BleScanRunner and passes mode
 * lifecycle calls straight to a ModeCallback. ScanTask re-posts itself after the configured scan
 * interval until the subclass reports busy; it then calls attemptConnect, records the result in
 * connecting, and stops rescheduling. resetCallbacks drops any pending scan and queues
 * ConnectTask, which runs doConnect and clears connecting. Subclasses supply attemptConnect,
 * doConnect and isBusy.
 */
package app.codec;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleController
{
    private static final Logger LOG;
    private final Context context;
    private final AdvertiseIds advertiseIds;
    
    private final BleScanRunner handler;
    private final BleSettings settings;
    private final ModeCallback modeCallback;
    private final Runnable scanTask;
    private final Runnable connectTask;
    
    /**
     * ScanTask sets this from attemptConnect's result and ConnectTask clears it after doConnect;
     * isConnecting reads it under the instance lock.
     */
    private boolean connecting;
    
    static {
        LOG = LoggerFactory.getLogger(BleController.class);
    }
    
    public BleController(final BleScanRunner handler, final Context context, final BleSettings settings, final AdvertiseIds advertiseIds, final ModeCallback modeCallback) {
        super();
        this.connecting = false;
        this.handler = handler;
        this.context = context;
        this.settings = settings;
        this.modeCallback = modeCallback;
        this.advertiseIds = advertiseIds;
        this.scanTask = new ScanTask();
        this.connectTask = new ConnectTask();
    }
    
    public void pauseMode() {
        modeCallback.onModePause();
    }
    
    public void releaseMode() {
        modeCallback.onModeRelease();
    }
    
    public void resetMode() {
        modeCallback.onModeReset();
    }
    
    public void resumeMode() {
        modeCallback.onModeResume();
    }
    
    /**
     * Each call queues another run of the same scanTask, so repeated calls can leave several runs
     * pending until resetCallbacks removes them.
     */
    public void scheduleScan(final long delay) {
        handler.postDelayed(scanTask, delay);
    }
    
    public void scheduleScanNow() {
        scheduleScan(0L);
    }
    
    public void startMode() {
        modeCallback.onModeStart();
    }
    
    public void startScan() {
        scheduleScan(0L);
    }
    
    public void stopMode() {
        modeCallback.onModeStop();
    }
    
    public abstract boolean attemptConnect();
    
    public abstract boolean doConnect();
    
    public BluetoothManager getBluetoothManager() {
        // The service name is built at runtime by StringDecryptor; the cast throws
        // ClassCastException if the returned service is not a BluetoothManager.
        return (BluetoothManager)context.getSystemService(StringDecryptor.decryptAlt("", (char)(XorShift128Source.getSeed() ^ 0x1006EDF5), (char)(SeededLongSource.nextInt() ^ 0x10713C44)));
    }
    
    public Context getContext() {
        return context;
    }
    
    public BleSettings getSettings() {
        return settings;
    }
    
    public abstract boolean isBusy();
    
    public synchronized boolean isConnecting() {
        return connecting;
    }
    
    public void reset() {
        resetCallbacks();
    }
    
    /**
     * Removing the scan first stops the loop from re-arming, and the posted connectTask then runs
     * doConnect and clears connecting.
     */
    public void resetCallbacks() {
        handler.removeCallbacks(scanTask);
        handler.post(connectTask);
    }
    
    /**
     * Queues connectTask before scanTask, so the runner sees the connect step ahead of the new
     * scan.
     */
    public void restart() {
        reset();
        startScan();
    }
    
    private final class ConnectTask implements Runnable
    {
        @Override
        public void run() {
            try {
                // Both a boolean result and any exception are ignored; only the flag update below
                // follows.
                doConnect();
            }
            catch (Exception ex) {
                // a failure is not propagated; the flag is cleared either way
            }
            connecting = false;
        }
    }
    
    private final class ScanTask implements Runnable
    {
        @Override
        public void run() {
            boolean attemptConnect;
            long delay;
            // Returning here without calling scheduleScan ends the loop; it resumes only when
            // scheduleScan, startScan or restart is called again.
            if (BleController.this.isBusy()) {
                attemptConnect = BleController.this.attemptConnect();
                connecting = attemptConnect;
                return;
            }
            if (BleSupportHelper.hasBlePermission(BleController.this.getContext(), advertiseIds.bluetoothMode())) {
                // With a scan interval of 1000 ms the next scan runs 1000 ms later, or 10000 ms
                // later when the permission check fails.
                delay = BleController.this.getSettings().getScanInterval();
            }
            else {
                // without BLE permission the next attempt is scheduled ten times later
                delay = BleController.this.getSettings().getScanInterval() * 10L;
            }
            scheduleScan(delay);
        }
    }
}
