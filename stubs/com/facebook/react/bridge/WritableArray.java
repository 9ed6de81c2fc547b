// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

/**
 * Unlike React Native's WritableArray, this stub declares no pushNull.
 */
public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(ReadableArray array);

    void pushMap(ReadableMap map);
}
