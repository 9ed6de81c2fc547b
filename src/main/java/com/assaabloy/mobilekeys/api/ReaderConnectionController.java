package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import java.util.List;

/**
 * How the phone reaches readers: BLE scanning, NFC (HCE) and the network.
 */
public interface ReaderConnectionController {

    boolean isScanning();

    /** Scans while the app is in the foreground. */
    void startScanning();

    /** Scans in a foreground service that shows the notification. */
    void startForegroundScanning(Notification notification);

    void stopScanning();

    List<Reader> listReaders();

    int countReaders();

    ScanConfiguration getScanConfiguration();

    NetworkParameters getNetworkParameters();

    NfcParameters getNfcParameters();

    void openNetworkReader(String url);

    void enableNetworkOpeningsViaNfc();

    void disableNetworkOpeningsViaNfc();

    /** Lets NFC readers reach the keys through card emulation. */
    void enableHce();

    void disableHce();

    /**
     * Opens the reader with the given type, such as one an OpeningTrigger returns.
     */
    void openReader(Reader reader, OpeningType openingType);
}
