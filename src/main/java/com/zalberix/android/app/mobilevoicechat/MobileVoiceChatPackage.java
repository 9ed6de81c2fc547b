/*
 * React Native calls this package for its native modules and view managers; the Application given
 * at construction goes to every module it builds.
 */
package com.zalberix.android.app.mobilevoicechat;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers MobileVoiceChatModule with React Native and passes the Application to it; it provides
 * no view managers.
 */
public class MobileVoiceChatPackage implements ReactPackage {
    private final Application application;

    public MobileVoiceChatPackage(Application application) {
        this.application = application;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module sharing the same Application; the singleton list returned
        // cannot be changed.
        return Collections.<NativeModule>singletonList(new MobileVoiceChatModule(reactContext, application));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty, immutable list, so this package adds no UI components.
        return Collections.emptyList();
    }
}
