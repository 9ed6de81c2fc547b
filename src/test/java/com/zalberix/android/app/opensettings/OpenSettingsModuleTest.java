/*
 * Tests the settings bridge module. It opens system settings screens, reads battery, notification,
 * uptime, Wi-Fi and network state, and keeps the launcher badge count. A settings screen opens
 * only when an activity has resumed, and the callback's first argument reports whether it did.
 * Device state is set up through Robolectric shadows, and each reading comes back by resolving a
 * Promise.
 */
package com.zalberix.android.app.opensettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.zalberix.android.app.MainApplication;
import com.zalberix.android.app.TheApp;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsModuleTest {
    private final MainApplication application = TheApp.application();
    private final OpenSettingsModule module;

    public OpenSettingsModuleTest() {
        TheApp.host();
        module = TheApp.module(OpenSettingsModule.class);
    }

    @Test
    public void opensSettingsScreensOnlyWithAnActivity() {
        List<Object> answers = new ArrayList<>();
        // No activity has resumed yet, so this call answers false and starts nothing.
        module.openGeneralSettings(args -> answers.add(args[0]));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TheApp.host().onHostResume(activity);
        module.openGeneralSettings(args -> answers.add(args[0]));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        module.openNetworkSettings(args -> answers.add(args[0]));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // There is one answer per call, in call order: false without an activity, then true for
        // each screen opened.
        assertEquals(List.of(false, true, true), answers);
    }

    @Test
    public void reportsDeviceState() {
        BatteryManager battery = (BatteryManager) application.getSystemService(Context.BATTERY_SERVICE);
        // The module resolves the capacity property as the battery level, which is 42 here.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        Promise level = new Promise();
        module.updateBatteryLevel(level);
        assertEquals(42, level.value);

        Promise enabled = new Promise();
        module.getNotificationStatus(enabled);
        assertEquals(true, enabled.value);

        Promise uptime = new Promise();
        module.getDeviceUptime(uptime);
        // Uptime is formatted as three two-digit fields, for example 00:01:05.
        assertTrue(((String) uptime.value).matches("\\d\\d:\\d\\d:\\d\\d"));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Guest");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Promise ssid = new Promise();
        module.getWifiSsid(ssid);
        // WifiInfo returns the SSID wrapped in double quotes, and the module passes the quotes
        // through.
        assertEquals("\"Guest\"", ssid.value);

        Promise signal = new Promise();
        module.getWifiSignal(signal);
        // The signal comes back as a level from 0 to 4.
        assertTrue((Integer) signal.value >= 0 && (Integer) signal.value < 5);

        Promise connected = new Promise();
        module.isNetworkConnected(connected);
        // Robolectric's default network state counts as connected.
        assertEquals(true, connected.value);
    }

    @Test
    public void keepsTheBadgeCount() {
        // The count is read back through ShortcutBadger, and removeCount resets it to 0.
        module.applyCount(7);
        assertEquals(7, ShortcutBadger.getCount(application));
        module.removeCount();
        assertEquals(0, ShortcutBadger.getCount(application));
    }
}
