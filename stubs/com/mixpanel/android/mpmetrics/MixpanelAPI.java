package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Mixpanel's analytics client (served as an AAR only), with the members the SDK calls
 * under their minified names. Nothing is sent anywhere: one client per token keeps the super
 * properties registered on it, the events tracked and the last user update.
 */
public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    public final Map<String, Object> superProperties = new HashMap<>();
    public final List<Map.Entry<String, Map<String, ?>>> events = new ArrayList<>();
    public Object user;

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        return INSTANCES.computeIfAbsent(token, t -> new MixpanelAPI());
    }

    /** Updates the user's profile. */
    public void B(Object update) {
        user = update;
    }

    /** Registers super properties, sent with every event. */
    public void y(Map<String, ?> properties) {
        superProperties.putAll(properties);
    }

    /** Drops one super property. */
    public void F(String name) {
        superProperties.remove(name);
    }

    /** Tracks an event with its properties. */
    public void E(String eventName, Map<String, ?> properties) {
        events.add(new AbstractMap.SimpleEntry<>(eventName, new HashMap<>(properties)));
    }
}
