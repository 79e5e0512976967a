/*
 * Implements one React Native Callback whose kind chooses the body that runs on invoke. target and
 * extra are untyped and are cast inside each branch, so the kind given at construction must match
 * the objects passed with it, or invoke throws ClassCastException. Kind 0 turns a file path into
 * an image result map, and kinds 1 and 2 hand the raw arguments to GeolocationModule helpers.
 * Every other kind resolves a promise with a permission status string.
 */
package app.modules

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.reactnativecommunity.geolocation.GeolocationModule
import java.io.File

class CallbackDispatcher(
    val kind: Int,
    val target: Any?,
    val extra: Any?,
) : Callback {
    override fun invoke(vararg args: Any?) {
        // kind selects which callback body runs
        when (kind) {
            0 -> {
                // Kind 0 expects an ImageUtils target, a mime string in extra and a plain file
                // path in args[0].
                val utils = target as ImageUtils
                val mime = extra as String
                val result = utils.result
                val path = args[0] as String
                try {
                    // Any exception from loading the bitmap, reading the file or building the map
                    // reaches the outer catch and is reported as E_NO_IMAGE_DATA_FOUND.
                    val bitmap: Bitmap = utils.loadBitmap(Uri.fromFile(File(path)))
                    val lastModified = File(path).lastModified()
                    // duration in milliseconds, -1 when it cannot be read
                    val duration: Long = try {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(path)
                            // When the file has no duration, extractMetadata returns null and
                            // parseLong throws, which gives -1; finally releases the retriever in
                            // both cases.
                            java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        } finally {
                            retriever.release()
                        }
                    } catch (e: Exception) {
                        -1L
                    }
                    val map = WritableNativeMap()
                    map.putInt("width", bitmap.width)
                    map.putInt("height", bitmap.height)
                    map.putString("mime", mime)
                    map.putInt("size", File(path).length().toInt())
                    map.putInt("duration", duration.toInt())
                    map.putString("path", "file://$path")
                    map.putString("modificationDate", lastModified.toString())
                    result.success(map)
                } catch (e: Exception) {
                    result.failure("E_NO_IMAGE_DATA_FOUND", e)
                }
            }
            1 -> GeolocationModule.b(target as GeolocationModule, extra as ReadableMap, args)
            2 -> GeolocationModule.c(target as Callback, extra as Callback, args)
            else -> {
                val promise = target as Promise
                val permission = extra as String
                @Suppress("UNCHECKED_CAST")
                val grant = (args[0] as IntArray).getOrNull(0)
                val activity = args[1] as PermissionAwareActivity
                promise.resolve(
                    when {
                        grant == PackageManager.PERMISSION_GRANTED -> "granted"
                        activity.shouldShowRequestPermissionRationale(permission) -> "denied"
                        else -> "blocked"
                    },
                )
            }
        }
    }
}
