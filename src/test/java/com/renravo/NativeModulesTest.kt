package com.renravo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ReactHostImpl(
        app,
        DefaultReactHostDelegate(
            jsMainModulePath = "index",
            jsBundleLoader = JSBundleLoader.createAssetLoader(app, "assets://index.android.bundle", true),
            reactPackages = listOf(FlagSecurePackage(), ImageOrientationFixerPackage()),
            jsRuntimeFactory = HermesInstance(false),
            turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder()),
        ComponentFactory(), true, false).apply { start() }

    private fun <T> module(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return host.currentReactContext!!.getNativeModule(name) as T
    }

    @Test
    fun flagSecureSetsAndClearsTheWindowFlag() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.onHostResume(activity)
        val flagSecure = module<FlagSecureModule>("FlagSecure")

        flagSecure.set(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        flagSecure.set(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun jpeg(orientation: Int): File {
        val file = File(app.cacheDir, "photo-$orientation.jpg")
        file.outputStream().use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    @Test
    fun fixOrientationRotatesOrKeepsOrRejects() {
        val fixer = module<ImageOrientationFixerModule>("ImageOrientationFixer")

        val rotated = RecordingPromise().also { fixer.fixOrientation(jpeg(6).path, it) }.await().value as String
        assertTrue(rotated.startsWith("file://"))
        val out = BitmapFactory.decodeFile(rotated.removePrefix("file://"))
        assertEquals(20, out.width)
        assertEquals(40, out.height)

        val upright = jpeg(1).path
        assertEquals("file://$upright", RecordingPromise().also { fixer.fixOrientation(upright, it) }.await().value)

        val missing = File(app.cacheDir, "missing.jpg").path
        assertEquals("E_LOAD", RecordingPromise().also { fixer.fixOrientation(missing, it) }.await().code)
    }
}
