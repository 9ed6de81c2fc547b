/*
 * Exposes device-settings shortcuts and device status reads to JavaScript as a React Native module
 * registered under the name "OpenSettings". The two settings openers report back through a
 * callback. The status queries (battery, notifications, uptime, Wi-Fi and connectivity) resolve a
 * promise, and the badge methods return nothing. Each method looks up its system service from the
 * application context when it runs. Apart from that stored context, the only state the methods
 * share is a static pointer to the newest instance.
 */
package com.zalberix.android.app.opensettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

public class OpenSettingsModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    /**
     * Each constructor call overwrites this field, so it holds the most recently created module
     * and is null until one has been built.
     */
    private static OpenSettingsModule instance = null;

    public OpenSettingsModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;

        instance = this;
    }

    @Override
    public String getName() {
        return "OpenSettings";
    }

    public static OpenSettingsModule getOpenSettingsInstance() {
        return instance;
    }

    @ReactMethod
    public void openGeneralSettings(Callback cb) {
        Activity activity = getCurrentActivity();

        // Starting an activity needs a foreground Activity. With none, the callback gets false, so
        // JS callers must handle three result shapes: true, false or an error string.
        if (activity == null) {
            cb.invoke(false);
            return;
        }

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
            cb.invoke(true);
        } catch (Exception ex) {
            // Any launch failure, such as no screen handling the intent, reaches JS as the
            // exception message string instead of a boolean.
            cb.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void openNetworkSettings(Callback cb) {
        Activity activity = getCurrentActivity();

        if (activity == null) {
            cb.invoke(false);
            return;
        }

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            activity.startActivity(intent);
            cb.invoke(true);
        } catch (Exception ex) {
            cb.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void updateBatteryLevel(Promise promise) {
        BatteryManager bm = (BatteryManager) reactContext.getApplicationContext()
                .getSystemService(Context.BATTERY_SERVICE);

        // The capacity property is the remaining charge as an integer percent.
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        promise.resolve(batLevel);
    }

    @ReactMethod
    public void getNotificationStatus(Promise promise) {
        promise.resolve(NotificationManagerCompat.from(reactContext.getApplicationContext()).areNotificationsEnabled());
    }

    @ReactMethod
    public void getDeviceUptime(Promise promise) {
        long uptime = SystemClock.elapsedRealtime();
        // Each field subtracts the larger units already counted. For 3,725,000 ms, hours is 1,
        // minutes is 62 − 60 = 2 and seconds is 3725 − 3720 = 5, giving "01:02:05". Hours never
        // wrap at 24, so the first field can grow past two digits.
        String deviceUptimeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(uptime),
                TimeUnit.MILLISECONDS.toMinutes(uptime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(uptime)),
                TimeUnit.MILLISECONDS.toSeconds(uptime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(uptime))
        );

        promise.resolve(deviceUptimeStr);
    }

    @ReactMethod
    public void getWifiSsid(Promise promise) {
        WifiManager wifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                // The detailed state is derived from the supplicant state, and obtaining an IP
                // address counts as connected alongside a full connection.
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    promise.resolve(wifiInfo.getSSID());
                }
            }
            promise.resolve("");
        } else {
            // With Wi-Fi switched off, JS receives an empty string rather than a rejection.
            promise.resolve("");
        }
    }

    @ReactMethod
    public void getWifiSignal(Promise promise) {
        WifiManager wifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The signal strength (RSSI) is bucketed into five levels, so the resolved value is an int
        // from 0 to 4.
        promise.resolve(WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5));
    }

    @ReactMethod
    public void isNetworkConnected(Promise promise) {
        ConnectivityManager connectivityManager = (ConnectivityManager)reactContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check short-circuits before isConnected is called, so having no active network
        // resolves false.
        promise.resolve(connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected());
    }

    @ReactMethod
    public void applyCount(int count) {
        Context context = reactContext.getApplicationContext();

        // Without an application context the badge update is skipped, and JS gets no result in
        // either case.
        if (context != null) {
            ShortcutBadger.applyCount(context, count);
        }
    }

    @ReactMethod
    public void removeCount() {
        Context context = reactContext.getApplicationContext();

        // Clears the launcher badge through the same library that applyCount uses, with the same
        // context guard.
        if (context != null) {
            ShortcutBadger.removeCount(context);
        }
    }
}
