/*
 * Checks how the BLE scan configuration and the API configuration come out of their builders,
 * running under Robolectric so that real Android Bluetooth and Application objects exist. One test
 * builds a ScanConfiguration with explicit settings, one checks the defaults and the fallback when
 * the adapter cannot advertise, and one checks that ApiConfiguration keeps the application fields
 * and NFC parameters it was given.
 */
package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationTest {

    /**
     * The tap trigger needs a Context, so it is built from the Robolectric application; it only
     * fills the trigger array and is not inspected afterwards.
     */
    private final OpeningTrigger tap = new TapOpeningTrigger(RuntimeEnvironment.getApplication());

    @Test
    public void scanConfigurationIsBuiltFromTriggersCodesAndSettings() {
        ScanConfiguration configuration = new ScanConfiguration.Builder(new OpeningTrigger[] {tap}, new Integer[] {1, 0x1234})
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .setBluetoothModeIfSupported(BluetoothMode.DUAL)
                .build();

        assertEquals(ScanMode.OPTIMIZE_PERFORMANCE, configuration.scanMode());
        assertEquals(RssiSensitivity.HIGH, configuration.rssiSensitivity());
        assertEquals(BluetoothMode.DUAL, configuration.bluetoothMode());
        // Comparing the key set as a list pins its order too: the codes must come back in the
        // order they were passed, 1 then 0x1234.
        assertEquals(Arrays.asList(1, 0x1234), Arrays.asList(configuration.lockServiceCodeUuids().keySet().toArray()));
        // Each 16-bit lock service code is placed in the short-UUID slot of the Bluetooth base
        // UUID, so 0x1234 yields 00001234-0000-1000-8000-00805f9b34fb.
        assertEquals(UUID.fromString("00001234-0000-1000-8000-00805f9b34fb"),
                configuration.lockServiceCodeUuids().get(0x1234).getServiceUuid());

        // Setting codes after build replaces the whole map rather than adding to it, leaving only
        // 7.
        configuration.setLockServiceCodes(7);
        assertEquals(Arrays.asList(7), Arrays.asList(configuration.lockServiceCodeUuids().keySet().toArray()));
    }

    @Test
    public void aModeWithThePeripheralSideNeedsAnAdapterThatAdvertises() {
        // With multiple advertisement reported as unsupported, the adapter cannot act as a
        // peripheral.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        ScanConfiguration.Builder builder = new ScanConfiguration.Builder(new OpeningTrigger[0], new Integer[] {1});
        assertEquals(BluetoothMode.CENTRAL, builder.build().bluetoothMode());
        // The same builder is reused; asking for DUAL or PERIPHERAL has no effect here and the
        // mode stays CENTRAL, the value an untouched builder gives.
        assertEquals(BluetoothMode.CENTRAL, builder.setBluetoothModeIfSupported(BluetoothMode.DUAL).build().bluetoothMode());
        assertEquals(BluetoothMode.CENTRAL, builder.setBluetoothModeIfSupported(BluetoothMode.PERIPHERAL).build().bluetoothMode());
        // Without explicit settings the scan mode defaults to power saving and the RSSI
        // sensitivity to NORMAL.
        assertEquals(ScanMode.OPTIMIZE_POWER_CONSUMPTION, builder.build().scanMode());
        assertEquals(RssiSensitivity.NORMAL, builder.build().rssiSensitivity());

        // Each mode carries two flags, and DUAL is the only one with both set.
        assertTrue(BluetoothMode.CENTRAL.central && !BluetoothMode.CENTRAL.peripheral);
        assertTrue(!BluetoothMode.PERIPHERAL.central && BluetoothMode.PERIPHERAL.peripheral);
        assertTrue(BluetoothMode.DUAL.central && BluetoothMode.DUAL.peripheral);
    }

    @Test
    public void apiConfigurationKeepsTheAppAndNfcSettings() {
        NfcConfiguration nfc = new NfcConfiguration.Builder().unsafe_setAttemptNfcWithScreenOff(true).build();
        ApiConfiguration configuration = new ApiConfiguration.Builder()
                .setApplicationId("app-id")
                .setApplicationDescription("For tests")
                .setNfcParameters(nfc)
                .build();
        assertEquals("app-id", configuration.getApplicationId());
        assertEquals("For tests", configuration.getApplicationDescription());
        // assertSame shows the exact NfcConfiguration instance is kept, not a copy.
        assertSame(nfc, configuration.getNfcParameters());
        assertTrue(nfc.attemptNfcWithScreenOff());

        // A builder given no NFC parameters still supplies a default set, whose
        // attemptNfcWithScreenOff is false.
        NfcParameters defaults = new ApiConfiguration.Builder().setApplicationId("app-id").build().getNfcParameters();
        assertFalse(defaults.attemptNfcWithScreenOff());
    }
}
