/*
 * Registers OpenKeyModule with React Native. createNativeModules builds a module for the given
 * ReactApplicationContext and hands it the Application and MethodInvoker that were passed to this
 * package's constructor. The package supplies no view managers.
 */
package com.zalberix.android.app.openkey;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenKeyPackage implements ReactPackage {
  private OpenKeyModule.MethodInvoker methodInvoker;
  private final Application application;
  public OpenKeyPackage(Application application, OpenKeyModule.MethodInvoker methodInvoker) {
    this.application = application;
    this.methodInvoker = methodInvoker;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new OpenKeyModule(reactContext, application, methodInvoker));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
