package com.renravo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

import android.media.ExifInterface

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors

@ReactModule(name = ImageOrientationFixerModule.NAME)
class ImageOrientationFixerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "ImageOrientationFixer"

    /**
     * mod is only needed for its context, which gives the cache directory for the output.
     */
    private fun runFixOrientation(sourceUri: String, promise: Promise, mod: ImageOrientationFixerModule) {
      try {
        // Resolve local path if URI-like string is provided
        val normalized = sourceUri.removePrefix("file://")
        val file = File(normalized)
        if (!file.exists()) {
          promise.reject("E_LOAD", "Failed to load image at $normalized")
          return
        }

        // A missing orientation tag counts as normal, so such files are passed through untouched.
        val orientation = ExifInterface(normalized).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        if (orientation == ExifInterface.ORIENTATION_UNDEFINED ||
          orientation == ExifInterface.ORIENTATION_NORMAL
        ) {
          // Already upright; return the original path as a file:// URI
          val outPath =
            if (!sourceUri.startsWith("file://")) "file://" + sourceUri else sourceUri
          promise.resolve(outPath)
          return
        }

        // Decodes at full size; null means the file is not a decodable image.
        val bmp = BitmapFactory.decodeFile(normalized)
        if (bmp == null) {
          promise.reject("E_LOAD", "Failed to decode image at $normalized")
          return
        }

        val matrix = Matrix()
        when (orientation) {
          ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
          ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
          ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
          // A negative scale mirrors the image across that axis.
          ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
          ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
          // Transpose and transverse combine a rotation with a horizontal mirror, in that order.
          ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.postRotate(90f)
            matrix.postScale(-1f, 1f)
          }
          ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.postRotate(270f)
            matrix.postScale(-1f, 1f)
          }
          else -> { /* no-op */ }
        }

        // The true flag filters pixels during the transform; createBitmap can return the source
        // object itself, which the cleanup below allows for.
        val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)

        // A random UUID name keeps each result from overwriting earlier ones; the output is always
        // JPEG at quality 90, so any transparency is lost.
        val outFile = File(mod.reactApplicationContext.cacheDir, UUID.randomUUID().toString() + ".jpg")
        try {
          FileOutputStream(outFile).use { fos ->
            val ok = rotated.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            if (!ok) {
              promise.reject("E_ENCODE", "Failed to encode normalized image")
              // Returning inside use still closes the stream and runs the finally block before
              // leaving.
              return
            }
          }
        } catch (e: Exception) {
          promise.reject("E_WRITE", "Failed to write normalized image", e)
          return
        } finally {
          // Recycling only when the objects differ keeps the same bitmap from being recycled
          // twice.
          if (rotated != bmp) rotated.recycle()
          bmp.recycle()
        }

        // The cache file stays in place after the URI is returned.
        promise.resolve("file://" + outFile.absolutePath)
      } catch (e: Exception) {
        // Errors from reading EXIF, decoding or transforming are reported here as E_LOAD.
        promise.reject("E_LOAD", "Failed to normalize image orientation", e)
      }
    }
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun fixOrientation(imagePath: String, promise: Promise) {
    // The single-thread executor runs requests one at a time, in the order they arrive, off the
    // bridge thread.
    executor.execute { runFixOrientation(imagePath, promise, this) }
  }

  private val executor = Executors.newSingleThreadExecutor()

}
