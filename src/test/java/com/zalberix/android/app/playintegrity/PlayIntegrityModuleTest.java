/*
 * Tests that the Play Integrity bridge reports each prepare and token request to JavaScript as a
 * PLAY_INTEGRITY_EVENT map keyed by its outcome. A token is delivered only after a successful
 * prepareIntegrityToken, and non-numeric or zero project numbers make preparation fail.
 */
package com.zalberix.android.app.playintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.facebook.react.bridge.ReadableMap;
import com.zalberix.android.app.TheApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityModuleTest {
    private final PlayIntegrityModule module;

    public PlayIntegrityModuleTest() {
        TheApp.host();
        module = TheApp.module(PlayIntegrityModule.class);
    }

    // The key of each PLAY_INTEGRITY_EVENT sent to JS, in order.
    private List<String> eventKeys() {
        List<String> keys = new ArrayList<>();
        for (Object event : TheApp.events("PLAY_INTEGRITY_EVENT")) {
            // Each event map carries its outcome as its first key, such as prepareTokenSuccess.
            keys.add(((ReadableMap) event).keySetIterator().nextKey());
        }
        return keys;
    }

    @Test
    public void preparesAndGetsAToken() {
        // A numeric project number prepares the provider, so the getToken call that follows
        // succeeds.
        module.prepareIntegrityToken("123456789");
        module.getToken();
        assertEquals(List.of("prepareTokenSuccess", "getTokenSuccess"), eventKeys());
        ReadableMap token = (ReadableMap) TheApp.events("PLAY_INTEGRITY_EVENT").get(1);
        // The token value must not be the string "null".
        assertNotEquals("null", token.getString("getTokenSuccess"));
    }

    @Test
    public void badProjectNumbersFailToPrepareAndGetTokenFailsWhenNotPrepared() {
        module.prepareIntegrityToken("not-a-number");
        // Both bad project numbers fail, and with nothing prepared getToken fails too, which gives
        // three events in call order.
        module.prepareIntegrityToken("0");
        module.getToken();
        assertEquals(List.of("prepareTokenFailed", "prepareTokenFailed", "getTokenFailed"), eventKeys());
    }
}
