/*
 * Starts React Native for the app. onCreate installs DiagNativeCrash, initializes SoLoader and
 * loads the new-architecture entry point, while the reactHost property builds the Hermes-backed
 * host lazily on first access. createReactHost gathers the library packages, appends this app's
 * own packages, and builds a host from a bundle shipped in the APK assets. The host is stored in
 * b_2.a and returned from there on every call.
 */
package com.renravo

import F4.b_2

import android.app.Application

import b8.c_2
import a5.a_2
import app.modules.AppReactPackage
import app.facedetector.plugin.FaceDetectorPackage
import Z7.j

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.margelo.nitro.NitroModulesPackage
import com.margelo.nitro.mmkv.NitroMmkvPackage
import com.margelo.nitro.quickcrypto.QuickCryptoPackage
import com.renravo.call.CallBridgePackage
import com.mrousavy.camera.react.CameraPackage
import com.oblador.keychain.KeychainPackage
import com.gardalor.WebRTCModule.ModulePackage
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage
import com.swmansion.gesturehandler.RNGestureHandlerPackage
import com.swmansion.reanimated.ReanimatedPackage
import com.swmansion.rnscreens.RNScreensPackage
import com.swmansion.worklets.WorkletsPackage

import io.invertase.firebase.app.ReactNativeFirebaseAppPackage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage
import io.invertase.notifee.NotifeePackage
import io.wazo.callkeep.RNCallKeepPackage

import java.io.IOException
import java.util.ArrayList

import org.pgsqlite.SQLitePluginPackage

class MainApplication : Application(), ReactApplication {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first reads still create the host once.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  companion object {
    private fun createReactHost(application: MainApplication): ReactHost {
      val context = application.applicationContext
      // The list is built on every call, but it only reaches a host when one is created below.
      val packages =
          ArrayList<ReactPackage>(
              listOf(
                  a_2(),
                  NitroModulesPackage(),
                  NotifeePackage(),
                  AsyncStoragePackage(),
                  c_2(),
                  j(0),
                  AppReactPackage(3),
                  AppReactPackage(1),
                  ReactNativeFirebaseAppPackage(),
                  ReactNativeFirebaseMessagingPackage(),
                  AppReactPackage(7),
                  ModulePackage(4),
                  RNCallKeepPackage(),
                  AppReactPackage(6),
                  ModulePackage(1),
                  RNGestureHandlerPackage(),
                  j(2),
                  AppReactPackage(0),
                  AppReactPackage(2),
                  ModulePackage(5),
                  KeychainPackage(),
                  ModulePackage(2),
                  NitroMmkvPackage(),
                  AppReactPackage(9),
                  QuickCryptoPackage(),
                  ReanimatedPackage(),
                  j(1),
                  RNScreensPackage(),
                  AppReactPackage(8),
                  SQLitePluginPackage(),
                  ModulePackage(3),
                  CameraPackage(),
                  FaceDetectorPackage(),
                  ModulePackage(0),
                  AppReactPackage(5),
                  WorkletsPackage(),
                  AppReactPackage(4),
              ))
      // The app's own modules, including FlagSecurePackage and ImageOrientationFixerPackage, are
      // placed after all library packages.
      packages.add(CallIntentPackage())
      packages.add(FlagSecurePackage())
      packages.add(ImageOrientationFixerPackage())
      packages.add(CallBridgePackage())
      // Rethrowing makes errors passed to the delegate's handler propagate instead of being
      // swallowed.
      val exceptionHandler: (Exception) -> Unit = { throw it }
      // The host is created once and cached for later calls.
      if (b_2.a == null) {
        val jsBundleLoader =
            JSBundleLoader.createAssetLoader(context, "assets://index.android.bundle", true)
        val turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder()
        val jsRuntimeFactory = HermesInstance(false)
        val delegate =
            DefaultReactHostDelegate(
                jsMainModulePath = "index",
                jsBundleLoader = jsBundleLoader,
                reactPackages = packages,
                jsRuntimeFactory = jsRuntimeFactory,
                exceptionHandler = exceptionHandler,
                turboModuleManagerDelegateBuilder = turboModuleManagerDelegateBuilder)
        val componentFactory = ComponentFactory()
        // The default Fabric components are registered on the factory before the host receives it.
        DefaultComponentsRegistry.register(componentFactory)
        b_2.a = ReactHostImpl(context, delegate, componentFactory, true, false)
      }
      // b_2.a is set above when it was null, so the cast yields the cached host.
      return b_2.a as ReactHost
    }
  }

  override fun onCreate() {
    super.onCreate()
    // Runs before SoLoader.init, so it is set up before native libraries load.
    DiagNativeCrash.install(this)
    try {
      // SoLoader must be initialized with the merged library mapping before React Native loads any
      // native library; an IOException is rethrown unchecked, so startup stops.
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      throw RuntimeException(e)
    }
    // Loads the new-architecture native entry point, which depends on SoLoader being initialized
    // first.
    DefaultNewArchitectureEntryPoint.load()
  }
}
