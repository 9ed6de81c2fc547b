/*
 * Registers MobileKeyModule with React Native and supplies no view managers. Each
 * createNativeModules call builds a new module from the stored Application, which replaces the
 * static instance and starts a fresh SDK initialisation.
 */
package com.zalberix.android.app.mobilekeys;

import android.app.Application;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileKeyPackage implements ReactPackage {
    private final Application application;

    public MobileKeyPackage(Application application) {
        this.application = application;
    }

    @NotNull
    @Override
    public List<ViewManager>   createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();


        // The module needs the Application because its initialisation casts the application
        // context to MobileKeysApiFactory.
        modules.add(new MobileKeyModule(reactContext, application));
        return modules;
    }
}
