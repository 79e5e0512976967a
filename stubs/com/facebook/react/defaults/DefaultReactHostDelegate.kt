// Stand-in for React Native's DefaultReactHostDelegate: holds the packages, bundle and runtime.
package com.facebook.react.defaults

import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostDelegate

class DefaultReactHostDelegate(
    val jsMainModulePath: String,
    val jsBundleLoader: JSBundleLoader,
    override val reactPackages: List<ReactPackage> = emptyList(),
    val jsRuntimeFactory: JSRuntimeFactory,
    val exceptionHandler: (Exception) -> Unit = { throw it },
    val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder,
) : ReactHostDelegate {
  override fun handleInstanceException(error: Exception) = exceptionHandler(error)
}
