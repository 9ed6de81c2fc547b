// Stand-in for React Native's NativeModule (the host is not part of this project).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
