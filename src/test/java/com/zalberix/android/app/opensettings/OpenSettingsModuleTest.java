package com.zalberix.android.app.opensettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.provider.Settings;


import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsModuleTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final OpenSettingsModule module =
            (OpenSettingsModule) new OpenSettingsPackage().createNativeModules(context).get(0);

    @Test
    public void opensSettingsScreensOnlyWithAnActivity() {
        List<Object> answers = new ArrayList<>();
        module.openGeneralSettings(args -> answers.add(args[0]));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        module.openGeneralSettings(args -> answers.add(args[0]));
        assertEquals(Settings.ACTION_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        module.openNetworkSettings(args -> answers.add(args[0]));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(List.of(false, true, true), answers);
    }

    @Test
    public void reportsDeviceState() {
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        Shadows.shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        Promise level = new Promise();
        module.updateBatteryLevel(level);
        assertEquals(42, level.value);

        Promise enabled = new Promise();
        module.getNotificationStatus(enabled);
        assertEquals(true, enabled.value);

        Promise uptime = new Promise();
        module.getDeviceUptime(uptime);
        assertTrue(((String) uptime.value).matches("\\d\\d:\\d\\d:\\d\\d"));

        Promise signal = new Promise();
        module.getWifiSignal(signal);
        assertTrue((Integer) signal.value >= 0 && (Integer) signal.value < 5);

        Promise connected = new Promise();
        module.isNetworkConnected(connected);
        assertEquals(true, connected.value);
    }

    @Test
    public void keepsTheBadgeCount() {
        module.applyCount(7);
        assertEquals(7, ShortcutBadger.getCount(context.getApplicationContext()));
        module.removeCount();
        assertEquals(0, ShortcutBadger.getCount(context.getApplicationContext()));
    }
}
