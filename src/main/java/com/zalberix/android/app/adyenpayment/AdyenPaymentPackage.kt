/*
 * Registers AdyenDropInModule as the only native module for React Native, with no view managers.
 */
package com.zalberix.android.app.adyenpayment

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AdyenPaymentPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        // Each call makes a new module, which replaces the one that the nested Drop-in service
        // reaches through getModule.
        val module = AdyenDropInModule(reactContext);
        modules.add(module)
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
