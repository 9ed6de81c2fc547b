// Stand-in for React Native's ReactInstanceManager: it creates the one ReactApplicationContext, builds
// the native modules of every package in it, and hands it the activity on resume. No JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private boolean hasStartedCreatingInitialContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
        }
    }

    /**
     * This is non-null from construction on. In React Native it stays null until the background
     * creation has finished.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public List<NativeModule> getNativeModules() {
        return nativeModules;
    }

    public void createReactContextInBackground() {
        hasStartedCreatingInitialContext = true;
    }

    public boolean hasStartedCreatingInitialContext() {
        return hasStartedCreatingInitialContext;
    }

    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }
}
