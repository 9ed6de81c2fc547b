package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.EventParameters;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.facebook.react.bridge.WritableNativeMap;
import com.zalberix.android.app.TheApp;
import com.zalberix.android.app.mobilekeys.MobileKeyModule;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's events, its event bus as the app's reader connection listener hears it, and its key cache. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * MobileKeyModule is the app's ReaderConnectionListener (its startClosestLockTrigger registers it once
     * the SDK starts); an opening posted on the bus reaches it until the callback is unregistered.
     */
    @Test
    public void readerConnectionEventsOnTheBusReachTheRegisteredListener() {
        // The host has to exist before the module can be fetched from it.
        TheApp.host();
        MobileKeyModule module = TheApp.module(MobileKeyModule.class);
        ReaderConnectionCallback callback = new ReaderConnectionCallback(TheApp.application());
        EventBus bus = EventBus.getInstance(TheApp.application());
        // The module hears events only while registered; the count after unregistering shows that.
        callback.registerReceiver(module);
        bus.post(ConnectionEventKt.openedEvent());
        // a closed connection without the reader's payload and a successful command tell JavaScript nothing
        bus.post(ConnectionEventKt.closedEvent(0));
        bus.post(ConnectionEventKt.infoEvent(ReaderConnectionInfoType.INFO_NO_INFO));
        // Delivery to the module goes through the main looper, so it is drained before the events
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> events = TheApp.events("MOBILE_KEY_EVENT");
        assertEquals(1, events.size());
        assertEquals("DOOR_OPENED", ((WritableNativeMap) events.get(0)).getString("endPointStatus"));

        callback.unregisterReceiver();
        // Posted after unregistering, so the count must stay at 1.
        bus.post(ConnectionEventKt.openedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TheApp.events("MOBILE_KEY_EVENT").size());
    }

    @Test
    public void errorAndAkeEventsTakeTheirValuesAndTypesFromTheirCause() {
        // the value keys are hidden strings, so every key is empty and the last value of an event stands
        ErrorAdjustment error = new ErrorAdjustment(new ApiException(InternalErrorCode.SDK_BUSY), 3);
        assertSame(Event.Type.ERROR, error.getType());
        assertEquals(Collections.singletonMap("", "SDK_BUSY"), error.getValues());
        assertEquals(Collections.singletonMap("", 1), error.getDelta());
        // A null cause still yields one entry, with an empty value.
        assertEquals(Collections.singletonMap("", ""), new ErrorAdjustment(null).getValues());

        // AKE attempts up to two are each a type of their own, named by the (hidden) prefix and the count
        assertEquals("2", new AkeException(401, 2).getType().getEventName());
        // The third attempt is AKE_MAX rather than a type of its own.
        assertSame(Event.Type.AKE_MAX, new AkeException(401, 3, InternalErrorCode.ENDPOINT_ERROR).getType());
    }

    /** KeyCache keeps its random key in the preferences; deriving and releasing the key stop at a hidden class name. */
    @Test
    public void keyCacheKeepsItsKeyWhereHiddenNamesLetIt() {
        Context context = TheApp.application();
        SharedPreferences preferences = context.getSharedPreferences("keys", Context.MODE_PRIVATE);
        KeyCache cache = new KeyCache(context, preferences);
        // The first read creates a 16-byte key and stores it as hex in the preferences.
        byte[] key = cache.readKeyFile();
        assertEquals(16, key.length);
        assertEquals(HexUtils.toHex(key), preferences.getString("", null));
        // A second cache over the same preferences reads the stored key back instead of making a
        // new one.
        assertArrayEquals(key, new KeyCache(context, preferences).readKeyFile());

        // Class.forName("") where the code names the classes it reaches by reflection
        assertThrows(ClassNotFoundException.class, cache::obtainKey);
        assertThrows(ClassNotFoundException.class, cache::releaseKey);
        assertThrows(ClassNotFoundException.class, () -> cache.encrypt(new byte[16]));
    }

    /**
     * The analytics: MixpanelEventTracker hands each event through its processors
     * (EventFilterProcessor, then EventReporter, whose filter the server's answer sets through
     * SaveFilterAction) to Mixpanel. An event of a type the filter names reaches the Mixpanel
     * stand-in; another is held back.
     */
    @Test
    public void eventsPassTheServersFilterToMixpanelOrAreHeldBack() {
        Context context = TheApp.application();
        // Runnable::run runs the reporter's work on the calling thread, so the filter is saved
        // before the tracker is built.
        EventReporter reporter = new EventReporter(context, "app", MobileKeyStore.openPlainPrefs(context), new TestSdk.Http(), null, Runnable::run);
        new SaveFilterAction(reporter).invoke(new ChannelResponse(200, "{\"events\":[\"ERROR\"]}"));
        MixpanelEventTracker tracker = new MixpanelEventTracker(context, device(), new SdkInfo(context), "app", new EventParameters(null),
                Arrays.asList(new EventFilterProcessor(), reporter));
        List<Map<String, ?>> mixpanel = tracker.getClient().registered;
        // The tracker registers entries of its own when built; counting from here isolates the two
        // events below.
        int deviceInfo = mixpanel.size();

        // This event passes the saved filter and adds exactly one entry.
        tracker.onEvent(new ErrorEvent(new IOException("disk full"), ErrorEvent.Type.STORAGE_ERROR));
        assertEquals(deviceInfo + 1, mixpanel.size());
        // An IssueEvent is not among the filter's types and adds nothing.
        tracker.onEvent(new IssueEvent());
        assertEquals(deviceInfo + 1, mixpanel.size());
    }

    /** The device as MobileKeyStore would describe it, were its constructor not stopped: blank. */
    private static PreferencesStore device() {
        // Each method answers false, 0L or an empty string by its return type, so the tracker
        // reads a blank device.
        return (PreferencesStore) Proxy.newProxyInstance(PreferencesStore.class.getClassLoader(), new Class<?>[] {PreferencesStore.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == long.class ? (Object) 0L : "");
    }
}
