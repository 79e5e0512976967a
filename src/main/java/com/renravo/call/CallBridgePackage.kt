/*
 * Registers CallBridgeModule with React Native. Each createNativeModules call builds one new
 * module for the given context, and no view managers are supplied. getModule calls the default
 * implementation, then returns null for any name.
 */
package com.renravo.call

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CallBridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CallBridgeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()

    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext
    ): NativeModule? {
        super.getModule(name, reactContext)
        return null
    }
}
