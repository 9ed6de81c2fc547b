// Stand-in for React Native's WritableNativeMap, in plain Java: the entries are kept in order.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> entries = new LinkedHashMap<>();

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    @Override public boolean hasKey(String name) { return entries.containsKey(name); }
    /**
     * A missing key gives Null in this stub, unlike React Native, which throws NoSuchKeyException.
     */
    @Override public ReadableType getType(String name) { return typeOf(entries.get(name)); }
    @Override public boolean getBoolean(String name) { return (Boolean) entries.get(name); }
    @Override public double getDouble(String name) { return ((Number) entries.get(name)).doubleValue(); }
    @Override public String getString(String name) { return (String) entries.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) entries.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) entries.get(name); }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = entries.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override public void putNull(String key) { entries.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { entries.put(key, value); }
    @Override public void putDouble(String key, double value) { entries.put(key, value); }
    @Override public void putInt(String key, int value) { entries.put(key, value); }
    @Override public void putString(String key, String value) { entries.put(key, value); }
    /**
     * React Native's WritableNativeMap asserts that an array or map put in is a native one or
     * null, while this stub stores any ReadableArray or ReadableMap as given.
     */
    @Override public void putArray(String key, ReadableArray value) { entries.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { entries.put(key, value); }

    @Override
    public String toString() {
        return entries.toString();
    }
}
