/*
 * Checks that CaptureConfigBuilder copies a source container's options into its own mutable
 * config, so options set later on the builder never reach the source. A built use-case config is a
 * snapshot of that moment, while toSessionConfig reads whatever the builder holds when it is
 * called. Constructing a builder writes stream-sharing defaults into the container it is given and
 * keeps a caller's target name. It rejects a container whose target class is something else.
 */
package app.tasks

import android.hardware.camera2.CaptureRequest
import app.camera.OptionKey
import app.camera.OptionsContainer
import app.camera.StreamSharingMode
import app.camera.TargetOption
import app.capture.CameraTarget
import app.capture.UseCaseConfigImpl
import app.interop.RequestOptionKeys
import app.options.ConfigDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureConfigBuilderTest {
    @Test
    fun createFromCopiesEveryOptionAndBuildsFromThem() {
        val source = OptionsContainer.create()
        val quality = OptionKey("quality")
        val name = OptionKey("name")
        source.insertOption(quality, 90)
        source.insertOption(name, "front")

        val builder = CaptureConfigBuilder.createFrom(source)
        builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, 1)
        val config = builder.mutableConfig
        assertEquals(90, config.retrieveOption(quality, null))
        assertEquals("front", config.retrieveOption(name, null))
        assertEquals(1, config.retrieveOption(RequestOptionKeys.keyFor(CaptureRequest.CONTROL_AE_MODE), null))
        // The source stays without the AE mode option, which shows createFrom copies the options
        // rather than wrapping the source.
        assertTrue(source.retrieveOption(RequestOptionKeys.keyFor(CaptureRequest.CONTROL_AE_MODE), null) == null)

        val built = (builder.useCaseConfig as UseCaseConfigImpl).config
        assertEquals(90, built.retrieveOption(quality, null))
        // Changing quality from 90 to 50 after building leaves built at 90, while the session
        // config, made afterwards, reads 50.
        config.insertOption(quality, 50)
        assertEquals(90, built.retrieveOption(quality, null))
        assertEquals(50, builder.toSessionConfig().config.retrieveOption(quality, null))
    }

    @Test
    fun mergedConfigGetsTheStreamSharingTargetOrIsRefused() {
        val fresh = OptionsContainer.create()
        // The constructor writes into the container it receives, so the assertions read fresh
        // itself and never anything the builder returns.
        CaptureConfigBuilder(fresh)
        assertSame(StreamSharingMode.STREAM_SHARING, fresh.retrieveOption(TargetOption.SHARING_MODE_OPTION, null))
        assertSame(CameraTarget::class.java, fresh.retrieveOption(ConfigDefaults.TARGET_CLASS, null))
        // Only the class-name prefix and its dash are fixed; the rest of the generated name is not
        // asserted.
        assertTrue((fresh.retrieveOption(ConfigDefaults.TARGET_NAME, null) as String).startsWith("app.capture.CameraTarget-"))

        val named = OptionsContainer.create().apply { insertOption(ConfigDefaults.TARGET_NAME, "mine") }
        CaptureConfigBuilder(named)
        assertEquals("mine", named.retrieveOption(ConfigDefaults.TARGET_NAME, null))

        val other = OptionsContainer.create().apply { insertOption(ConfigDefaults.TARGET_CLASS, String::class.java) }
        try {
            CaptureConfigBuilder(other)
            throw AssertionError("other target class accepted")
        } catch (expected: IllegalArgumentException) {
        }
        // Rejection comes before any default is written, so the refused container gains no sharing
        // mode.
        assertEquals(null, other.retrieveOption(TargetOption.SHARING_MODE_OPTION, null))
    }
}
