// Stand-in for React Native's DeviceEventManagerModule. Its emitter keeps each event sent to
// JavaScript, name and payload, in order, where the host (or a test) reads them.
package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEventManagerModule {
    public static class RCTDeviceEventEmitter {
        public final List<Map.Entry<String, Object>> events = new ArrayList<>();

        public void emit(String eventName, Object data) {
            // Only recorded here; React Native's emitter passes the event on to JavaScript.
            events.add(new AbstractMap.SimpleEntry<>(eventName, data));
        }
    }
}
