/*
 * Registers the "detectFaces" frame processor plugin and exposes two native modules to React
 * Native, with no view managers. The companion's orientationHolder is shared state that the plugin
 * initializer fills on its first call and then hands to every plugin it creates.
 */
package app.facedetector.plugin

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.visioncamerafacedetector.ImageFaceDetectorModule
import com.visioncamerafacedetector.VisionCameraFaceDetectorOrientationManager

import orientation.OrientationHolder

class FaceDetectorPackage : ReactPackage {
    companion object {
        // Shared orientation holder, set by the first plugin initialization.
        @JvmField
        var orientationHolder: OrientationHolder? = null

        init {
            // This runs in the companion's static initializer, so registration happens once, when
            // the class is first loaded.
            FrameProcessorPluginRegistry.addFrameProcessorPlugin("detectFaces", FaceDetectorPluginInitializer())
        }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext) = listOf<ViewManager<*, *>>()

    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(
        VisionCameraFaceDetectorOrientationManager(reactContext),
        ImageFaceDetectorModule(reactContext)
    )
}
