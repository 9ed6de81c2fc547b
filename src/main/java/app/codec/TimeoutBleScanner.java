/*
 * Adds a one-minute restart timer to a BLE scan. Beginning or resuming a scan rearms the timer,
 * and ending a scan cancels it. When the timer fires, the scan restarts unless restarts were
 * cancelled or no scan is active. The scan settings are set to report every matching
 * advertisement, using aggressive matching.
 */
package app.codec;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.N)
public class TimeoutBleScanner extends BleScanCallbackBase implements ScanListener<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(TimeoutBleScanner.class);

    // one minute
    private static final int SCAN_TIMEOUT_MS = 60000;

    private final ScanTimer<Object> timer;

    public TimeoutBleScanner(Context context, BleScanRunner runner, ScanPolicy baseScanner, AdvertiseIds advertiseIds) {
        super(context, runner, baseScanner, advertiseIds);
        // This scanner is the timer's listener, so timeouts come back through run.
        timer = new ScanTimer<>(runner, this, SCAN_TIMEOUT_MS);
    }

    @Override
    public void run(Object key) {
        // The key is ignored. Both checks stop a timeout that fires after a stop or a cancel from
        // restarting the scan.
        if (!isRestartCancelled() && isScanActive()) {
            restartScan();
        }
    }

    @Override
    public boolean beginScan() throws SecurityException {
        // The timer is rearmed before delegating, so each new scan gets a full minute counted from
        // its start.
        timer.restart();
        return super.beginScan();
    }

    @Override
    public ScanSettings.Builder createScanSettings(int scanMode) {
        // Aggressive matching reports a device after fewer or weaker sightings. ALL_MATCHES
        // delivers a callback for every matching advertisement, rather than only for first or lost
        // matches.
        return super.createScanSettings(scanMode)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }

    @Override
    public boolean endScan() {
        // The timer is cancelled first, so a timeout cannot restart a scan that is being ended.
        timer.cancel();
        return super.endScan();
    }

    @Override
    public void resumeScan() {
        timer.restart();
        super.resumeScan();
    }
}
