package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Mixpanel's analytics client (served as an AAR only), with the members the SDK calls
 * under their minified names. Nothing is sent; the properties registered are kept where a test
 * reads them.
 */
public class MixpanelAPI {
    public final List<Map<String, ?>> registered = new ArrayList<>();

    public static MixpanelAPI getInstance(Context context, String token) {
        // A new client on every call; Mixpanel's getInstance reuses one per token.
        return new MixpanelAPI();
    }

    /** Updates the user's profile. */
    public void B(Object update) {
    }

    /** Registers super properties, sent with every event. */
    public void y(Map<String, ?> properties) {
        registered.add(properties);
    }

    /** Drops one super property. */
    public void F(String name) {
    }

    /** Tracks an event with its properties. */
    public void E(String eventName, Map<String, ?> properties) {
    }
}
