/*
 * Registers FlagSecureModule with React Native as a native module and supplies no view managers;
 * MainApplication adds it to the app's package list.
 */
package com.renravo

import com.facebook.react.ReactPackage

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList

class FlagSecurePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(FlagSecureModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      ArrayList()
}
