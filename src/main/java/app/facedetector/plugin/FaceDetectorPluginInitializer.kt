package app.facedetector.plugin

import android.util.Log

import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy

import orientation.OrientationHolder

/**
 * PluginInitializer for the face detection frame processor plugin.
 *
 * On first use it creates a shared orientation holder with its own device
 * orientation listener, which every created plugin then reuses.
 */
class FaceDetectorPluginInitializer : FrameProcessorPluginRegistry.PluginInitializer {
  override fun initializePlugin(proxy: VisionCameraProxy, options: Map<String, Any>?): FrameProcessorPlugin {
    // Create the shared orientation holder on first call
    if (FaceDetectorPackage.orientationHolder == null) {
      val context = proxy.context
      val holder = OrientationHolder()

      // Create the orientation listener if there is none yet
      if (holder.orientationListener == null) {
        Log.d("FaceDetectorOrientation", "Assigning new device orientation listener")
        holder.orientationListener = OrientationListener(holder, context)
      }

      // Orientation stays 0 until the listener reports a change.
      holder.deviceOrientation = 0

      // Enable the listener if the device can detect orientation
      val listener = holder.orientationListener
      // On devices that cannot detect orientation the listener stays disabled, so orientation
      // remains 0.
      if (listener != null && listener.canDetectOrientation()) {
        Log.d("FaceDetectorOrientation", "Enabling device orientation listener")
        listener.enable()
      }

      // Stored only after setup, so later calls skip this block and reuse the same holder and
      // listener.
      FaceDetectorPackage.orientationHolder = holder
    }

    // Never null here: set above or by an earlier call.
    return FaceDetectorFrameProcessorPlugin(options, FaceDetectorPackage.orientationHolder!!)
  }
}
