/*
 * Exposes a React Native method, set, that adds or clears the secure window flag on whichever
 * activity is current, always applying the change on that activity's UI thread through the shared
 * static applyFlags helper.
 */
package com.renravo

import android.app.Activity
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = FlagSecureModule.NAME)
class FlagSecureModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun set(secure: Boolean) {
    // With no current activity the call does nothing and JS gets no error.
    val activity: Activity = currentActivity ?: return
    // Window flags have to be changed on the UI thread, while bridge methods are called from
    // elsewhere.
    activity.runOnUiThread { applyFlags(secure, activity) }
  }

  companion object {
    const val NAME: String = "FlagSecure"

    // FLAG_SECURE keeps the window content out of screenshots and screen recordings.
    @JvmStatic
    fun applyFlags(secure: Boolean, activity: Activity) {
      // Any exception while changing the flag is ignored, so callers never see a failure.
      try {
        if (secure) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
      } catch (_: Exception) {}
    }
  }
}
