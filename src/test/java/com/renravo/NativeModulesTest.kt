/*
 * Exercises two native modules of the launched app under Robolectric. The secure-window module is
 * checked through the activity window's flags once the main looper has run. The orientation fixer
 * is fed JPEGs written to the cache with a chosen EXIF orientation tag, and its result is read
 * back through a RecordingPromise.
 */
package com.renravo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun flagSecureSetsAndClearsTheWindowFlag() {
        val launched = launchApp()
        val flagSecure = launched.module<FlagSecureModule>("FlagSecure")
        val window = launched.activity.get().window

        flagSecure.set(true)
        // The flag change only shows in the window attributes after the looper runs, so each set
        // is followed by idle before the assertion.
        idle()
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        flagSecure.set(false)
        idle()
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Writes a 40×20 JPEG and then stamps the requested EXIF orientation on it. Because the width
     * and height differ, a rotation shows as swapped dimensions.
     */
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
        val fixer = launchApp().module<ImageOrientationFixerModule>("ImageOrientationFixer")

        val rotated = RecordingPromise().also { fixer.fixOrientation(jpeg(6).path, it) }.await().value as String
        assertTrue(rotated.startsWith("file://"))
        val out = BitmapFactory.decodeFile(rotated.removePrefix("file://"))
        assertEquals(20, out.width)
        assertEquals(40, out.height)

        val upright = jpeg(1).path
        assertEquals("file://$upright", RecordingPromise().also { fixer.fixOrientation(upright, it) }.await().value)

        // No file exists at this path, so the fixer rejects with code E_LOAD instead of resolving.
        val missing = File(app.cacheDir, "missing.jpg").path
        assertEquals("E_LOAD", RecordingPromise().also { fixer.fixOrientation(missing, it) }.await().code)
    }
}
