package com.zalberix.android.app.playintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;


import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityModuleTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final PlayIntegrityModule module =
            (PlayIntegrityModule) new PlayIntegrityPackage().createNativeModules(context).get(0);

    // The key of each PLAY_INTEGRITY_EVENT sent to JS, in order.
    private List<String> eventKeys() {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> event : context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).events) {
            assertEquals("PLAY_INTEGRITY_EVENT", event.getKey());
            keys.add(((ReadableMap) event.getValue()).keySetIterator().nextKey());
        }
        return keys;
    }

    @Test
    public void preparesAndGetsAToken() {
        module.prepareIntegrityToken("123456789");
        module.getToken();
        assertEquals(List.of("prepareTokenSuccess", "getTokenSuccess"), eventKeys());
        ReadableMap token = (ReadableMap) context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).events.get(1).getValue();
        assertNotEquals("null", token.getString("getTokenSuccess"));
    }

    @Test
    public void getTokenFailsWhenNotPrepared() {
        module.getToken();
        assertEquals(List.of("getTokenFailed"), eventKeys());
    }

    @Test
    public void badProjectNumbersFailToPrepare() {
        module.prepareIntegrityToken("not-a-number");
        module.prepareIntegrityToken("0");
        module.getToken();
        assertEquals(List.of("prepareTokenFailed", "prepareTokenFailed", "getTokenFailed"), eventKeys());
    }
}
