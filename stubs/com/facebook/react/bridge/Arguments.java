// Stand-in for React Native's Arguments: maps that keep their entries.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
