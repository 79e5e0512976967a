/*
 * Checks, under Robolectric, which native modules and view managers the library React packages
 * supply once the app's host has started. The helper startedModules launches the app and collects
 * the module names each package creates against the started context. It then keeps only the host's
 * registered module keys that match, so each test compares against what the host actually
 * registered. The face detector test also reaches the frame processor plugin registry, and a
 * further test checks how the face detector shadow node measures itself.
 */
package app.modules

import app.facedetector.plugin.FaceDetectorFrameProcessorPlugin
import app.facedetector.plugin.FaceDetectorPackage
import app.facedetector.shadow.FaceDetectorShadowNode
import app.facedetector.shadow.ThemedFaceView
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.internal.mlkit_vision_face_bundled.M_2
import com.gardalor.WebRTCModule.ModulePackage
import com.gardalor.WebRTCModule.WebRTCModule
import com.renravo.launchApp
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The library packages as the app's host loads them. */
@RunWith(RobolectricTestRunner::class)
class LibraryPackagesTest {
    /**
     * The Robolectric application, used to build the themed context and the template view in the
     * measuring test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The modules the app's host registered at start that these packages gave, in list order. */
    private fun startedModules(packages: List<ReactPackage>): Pair<ReactApplicationContext, List<String>> {
        val context = launchApp().context as ReactApplicationContext
        // Modules created here only supply names to compare against, and the set drops duplicates,
        // so a package whose modules the host did not register adds nothing to the result.
        val given = packages.flatMap { p -> p.createNativeModules(context).map { it.name } }.toSet()
        // The result follows the iteration order of the context's nativeModules keys, not the
        // packages list, and the face detector test's exact list relies on that order.
        return context to context.nativeModules.keys.filter { it in given }
    }

    @Test
    fun modulePackageVariantsGiveTheirModulesAndViewManagers() {
        // Six variants, constructor arguments 0 through 5; the expected view manager lists below
        // are indexed the same way, so variant 0 gives RTCVideoView and variants 1, 4 and 5 give
        // none.
        val packages = (0..5).map { ModulePackage(it) }
        val (context, modules) = startedModules(packages)

        assertEquals(
            setOf("WebRTCModule", "RNFSManager", "VideoDecoderInfoModule", "VideoManager", "RNAudioRecorderPlayer", "InCallManager"),
            modules.toSet())
        // Beyond the name, the module registered as WebRTCModule must be an instance of the
        // WebRTCModule class.
        assertTrue(context.getNativeModule("WebRTCModule") is WebRTCModule)
        assertEquals(
            listOf(listOf("RTCVideoView"), listOf(), listOf("BVLinearGradient"), listOf("RCTVideo"), listOf(), listOf()),
            packages.map { p -> p.createViewManagers(context).map { it.name } })
    }

    @Test
    fun appReactPackageVariantsAnswerOnlyTheirOwnModuleName() {
        // Ten variants, 0 through 9, each expected to give at most one module.
        val (context, modules) = startedModules((0..9).map { AppReactPackage(it) })

        // Variant 7 supplies no module.
        assertEquals(
            setOf("RNCImageCropPicker", "RNCNetInfo", "ImagePicker", "RNCGeolocation", "Worklets", "RNCWebViewModule",
                "RNDocumentPicker", "RNSound", "RNPermissions"),
            modules.toSet())
        // getModule answers only for a variant's own name: variant 1 returns null for variant 0's
        // RNCImageCropPicker, and variant 7 returns null for RNSound.
        assertNull(AppReactPackage(1).getModule("RNCImageCropPicker", context))
        assertNull(AppReactPackage(7).getModule("RNSound", context))
        assertEquals(listOf("RNCImageCropPicker"), AppReactPackage(0).createNativeModules(context).map { it.name })
        assertEquals(listOf("Worklets"), AppReactPackage(4).createNativeModules(context).map { it.name })
        // Variant 5's view manager is named RNCWebView, unlike its module RNCWebViewModule.
        assertEquals(listOf("RNCWebView"), AppReactPackage(5).createViewManagers(context).map { it.name })
        assertEquals(listOf<String>(), AppReactPackage(3).createViewManagers(context).map { it.name })
    }

    @Test
    fun faceDetectorPackageRegistersDetectFacesOnceAndPluginsShareTheOrientationHolder() {
        val (context, modules) = startedModules(listOf(FaceDetectorPackage()))
        // A second registration of the same name would throw.
        FaceDetectorPackage()

        // An exact list, so the order of the two modules is checked as well as their names.
        assertEquals(listOf("VisionCameraFaceDetectorOrientationManager", "ImageFaceDetector"), modules)
        val proxy = VisionCameraProxy(context)
        // Each getPlugin call builds a new plugin; the options map given here ends up as
        // first.options, while second is built with null options.
        val first = FrameProcessorPluginRegistry.getPlugin("detectFaces", proxy, mapOf("performanceMode" to "fast")) as FaceDetectorFrameProcessorPlugin
        val second = FrameProcessorPluginRegistry.getPlugin("detectFaces", proxy, null) as FaceDetectorFrameProcessorPlugin
        assertNotSame(first, second)
        // Every plugin holds the package's single orientationHolder rather than a copy of its own.
        assertSame(FaceDetectorPackage.orientationHolder, first.orientationHolder)
        assertSame(first.orientationHolder, second.orientationHolder)
        assertEquals(mapOf("performanceMode" to "fast"), first.options)
    }

    @Test
    fun faceDetectorShadowNodeIsItsOwnMeasureFunction() {
        // The themed context is set before the measure function is used.
        val node = FaceDetectorShadowNode().apply { setThemedContext(ThemedReactContext(app)) }
        assertSame(node, node.measureFunction)

        // The call passes a null node and 10 by 10 with the EXACTLY mode, yet the expected size
        // comes from a template view measured with zero specs, so these constraints do not change
        // the answer.
        val size = node.measureFunction.a(null, 10f, E5.j.EXACTLY, 10f, E5.j.EXACTLY)
        // The template has showText off, and its measured width and height form the expected size.
        val template = ThemedFaceView(app).apply { showText = false; measure(0, 0) }
        assertEquals(M_2.a(template.measuredWidth, template.measuredHeight), size)
    }
}
