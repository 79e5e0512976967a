/*
 * Registers a new CallIntentModule instance as React Native's only native module from this
 * package, for the given application context, and supplies no view managers.
 */
package com.renravo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * CallIntentPackage
 *
 * React Native Package wrapper for CallIntentModule.
 */
class CallIntentPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CallIntentModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        mutableListOf()
}
