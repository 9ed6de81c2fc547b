package com.zalberix.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalberix.android.app.mobilekeys.MobileKeyModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The app as it starts: MainApplication from the manifest, and the modules its packages make in the
 * React Native host.
 */
public final class TheApp {
    /**
     * The application whose host was last waited on. Robolectric makes a new application per test,
     * so the wait runs at most once per test.
     */
    private static MainApplication started;

    private TheApp() {
    }

    public static MainApplication application() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the host's modules and waits for MobileKeyModule's start-up on the main thread. Without
     * the mobile-keys SDK (MobileKeysApi.initialize stops at MobileKeyStore's constructor, so
     * initMobileKeys is not part of the start) that start-up throws; this waits for that failure, so
     * that it lands here and not in a later step. With an SDK a test built, it waits until the
     * module holds the scan configuration.
     */
    public static ReactInstanceManager host() {
        ReactInstanceManager manager = application().getReactNativeHost().getReactInstanceManager();
        // Identity check: later calls within the same test skip the wait and just return the
        // manager.
        if (started != application()) {
            started = application();
            try {
                // Any NullPointerException during the wait is taken as the start-up failure
                // without an SDK. started stays set, so it is not retried.
                idleUntil(() -> module(MobileKeyModule.class).getScanConfiguration() != null);
            } catch (NullPointerException mobileKeysStartUpWithoutSdk) {
                return manager;
            }
        }
        return manager;
    }

    /**
     * Returns the first module that is an instance of the type. An AssertionError is thrown when
     * none is, so a wrong class fails loudly.
     */
    public static <T> T module(Class<T> type) {
        for (NativeModule module : application().getReactNativeHost().getReactInstanceManager().getNativeModules()) {
            if (type.isInstance(module)) return type.cast(module);
        }
        throw new AssertionError("no module " + type.getName());
    }

    /** The payloads of the events sent to JavaScript under this name, in order. */
    public static List<Object> events(String name) {
        List<Object> payloads = new ArrayList<>();
        for (Map.Entry<String, Object> event : application().getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).events) {
            // Names are matched exactly; payloads keep the order in which they were sent.
            if (event.getKey().equals(name)) payloads.add(event.getValue());
        }
        return payloads;
    }

    /** Runs the main looper, with what other threads post to it, until the condition holds (30 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock deadline. The condition is checked before each idle, so one that already
        // holds returns without running the looper.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives other threads time to post to the main looper before the
                // next idle.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
