/*
 * Registers OpenSettingsModule with React Native and supplies no view managers. Each
 * createNativeModules call builds a new module, which also replaces the module's static instance.
 */
package com.zalberix.android.app.opensettings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenSettingsPackage implements ReactPackage {

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList<>();
        modules.add(new OpenSettingsModule(reactContext));
        return modules;
    }
}
