package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Mixpanel's analytics client (served as an AAR only), with the members the SDK calls
 * under their minified names. Nothing is sent or kept.
 */
public class MixpanelAPI {

    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI();
    }

    /** Updates the user's profile. */
    public void B(Object update) {
    }

    /** Registers super properties, sent with every event. */
    public void y(Map<String, ?> properties) {
    }

    /** Drops one super property. */
    public void F(String name) {
    }

    /** Tracks an event with its properties. */
    public void E(String eventName, Map<String, ?> properties) {
    }
}
