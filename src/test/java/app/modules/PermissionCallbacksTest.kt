/*
 * Drives the callback objects that the permissions, geolocation and image-crop-picker libraries
 * hand to Android, and checks the values they pass on to promises and React callbacks. The stub
 * PermissionAwareActivity reports a rationale only for p2, so a denied p2 reads as denied and any
 * other denied permission reads as blocked. Calls records each invocation's arguments for the
 * geolocation success and error callbacks, and RecordingPromise captures a resolved value or a
 * rejection code.
 */
package app.modules

import android.graphics.Bitmap
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.permissions.PermissionsModule
import com.reactnative.ivpusic.imagepicker.PickerModule
import com.reactnative.ivpusic.imagepicker.ResultCollector
import com.reactnativecommunity.geolocation.GeolocationModule
import com.reactnativecommunity.geolocation.PermissionCallback
import com.renravo.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** The React Native callbacks of the permissions, geolocation and image-crop-picker libraries. */
@RunWith(RobolectricTestRunner::class)
class PermissionCallbacksTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val activity = object : PermissionAwareActivity {
        override fun shouldShowRequestPermissionRationale(permission: String) = permission == "p2"
    }

    private class Calls : Callback {
        val args = mutableListOf<List<Any?>>()
        /**
         * Copies the vararg array into a list, so each call's arguments stay a separate entry.
         */
        override fun invoke(vararg args: Any?) { this.args.add(args.toList()) }
    }

    @Test
    fun requestMultipleResolvesEachPermissionByGrantAndRationale() {
        val promise = RecordingPromise()
        // Grant results line up with the permission list by index: p1 with 0 is granted, p2 with
        // -1 and a rationale is denied, and p3 with -1 and no rationale is blocked. Each status is
        // collected into the map the promise resolves with.
        PermissionCallback(1, arrayListOf("p1", "p2", "p3"), promise, WritableNativeMap()).invoke(intArrayOf(0, -1, -1), activity)

        assertEquals(mapOf("p1" to "granted", "p2" to "denied", "p3" to "blocked"), (promise.value as WritableNativeMap).toHashMap())
    }

    @Test
    fun geolocationCallbacksHandTheirResultsOn() {
        val success = Calls()
        val error = Calls()
        // A held permission succeeds at once.
        PermissionCallback(0, PermissionsModule(context), success, error).invoke(true)
        // Exactly one success call and no request round trip is needed when the permission is
        // already held.
        assertEquals(1, success.args.size)

        val granted = WritableNativeMap().apply { putString("android.permission.ACCESS_COARSE_LOCATION", "granted") }
        // Dispatcher id 2 reads the permission results map: ACCESS_COARSE_LOCATION granted leads
        // to success, while an empty map goes to the error callback with code 1. That leaves
        // success with two calls and error with one.
        CallbackDispatcher(2, success, error).invoke(granted)
        CallbackDispatcher(2, success, error).invoke(WritableNativeMap())
        assertEquals(2, success.args.size)
        assertEquals(1, (error.args.single()[0] as WritableNativeMap).toHashMap()["code"])

        val geolocation = GeolocationModule()
        val options = WritableNativeMap()
        // Id 1 stores the given options map on the module as observingOptions, the same instance.
        CallbackDispatcher(1, geolocation, options).invoke()
        assertSame(options, geolocation.observingOptions)
    }

    @Test
    fun singleRequestResolvesGrantedDeniedOrBlocked() {
        // Runs dispatcher id 3 for one permission with one grant result and returns what the
        // promise resolved.
        fun status(grant: Int, permission: String) =
            RecordingPromise().also { CallbackDispatcher(3, it, permission).invoke(intArrayOf(grant), activity) }.value
        assertEquals("granted", status(0, "p1"))
        assertEquals("denied", status(-1, "p2"))
        assertEquals("blocked", status(-1, "p3"))
    }

    @Test
    fun pickedVideoResolvesItsSizeDurationAndPathOrFails() {
        // Only the file's length, 1234 bytes, is checked, not its contents.
        val video = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1234)) }
        // Robolectric serves getFrameAtTime() from the frame at time 1.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        // The duration metadata 2500 is reported below as the integer duration.
        ShadowMediaMetadataRetriever.addMetadata(video.path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2500")
        val picker = PickerModule(context)
        val promise = RecordingPromise()
        // The picker settles whichever collector is installed, so a fresh collector wraps each
        // promise before its pick.
        picker.result = ResultCollector(promise)

        CallbackDispatcher(0, picker, "video/mp4").invoke(video.path)

        val map = (promise.value as WritableNativeMap).toHashMap()
        assertEquals(listOf(64, 48, "video/mp4", 1234, 2500, "file://${video.path}"),
            listOf(map["width"], map["height"], map["mime"], map["size"], map["duration"], map["path"]))
        // modificationDate is the file's lastModified milliseconds written as a string.
        assertEquals(video.lastModified().toString(), map["modificationDate"])

        val failed = RecordingPromise()
        picker.result = ResultCollector(failed)
        // A path with no file behind it rejects with E_NO_IMAGE_DATA_FOUND instead of resolving.
        CallbackDispatcher(0, picker, "video/mp4").invoke(File(context.cacheDir, "none.mp4").path)
        assertEquals("E_NO_IMAGE_DATA_FOUND", failed.code)
    }
}
