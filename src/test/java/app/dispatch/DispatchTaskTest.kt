/*
 * Exercises DispatchTask, a Runnable whose last constructor argument mostly picks which action
 * run() takes on the four arguments before it. Each test builds the views, WebRTC objects, camera
 * callbacks, dialogs or audio tracks that one branch touches. It runs the task synchronously on
 * the test thread and then checks what the task left behind. Several tests run the same branch
 * twice, so the second run shows which state the first run changed and which it kept.
 */
package app.dispatch

import android.app.Dialog
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.A_2
import androidx.lifecycle.B_2
import androidx.lifecycle.E_2
import audio.AudioOutput
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.devsupport.G_2
import com.facebook.react.devsupport.M_2
import com.renravo.RecordingPromise
import com.renravo.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import java.util.AbstractMap.SimpleEntry
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * Robolectric's application context, used to create every view and dialog in these tests.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun opcodesRelayToTheirTargets() {
        val text = TextView(context)
        val indicator = devtools.LoadingIndicator().apply { textView = text }
        // The percentage is formatted with the default locale, so the locale is pinned to US to
        // get a dot as the decimal separator in the expected text.
        Locale.setDefault(Locale.US)
        // With no label and counts 3 and 4, the text is 3 / 4 = 0.75, shown as 75.0% and followed
        // by an ellipsis.
        DispatchTask(3, 4, indicator, null, 8).run()
        assertEquals("Loading 75.0%\u2026", text.text.toString())
        // With a second count of zero and a label given, the text is only the label and the
        // ellipsis, with no percentage.
        DispatchTask(3, 0, indicator, "Bundling", 8).run()
        assertEquals("Bundling\u2026", text.text.toString())

        val promise = RecordingPromise()
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), null)
        // One added audio track yields exactly one transceiver, which the single() call below
        // requires.
        connection.addTrack(factory.createAudioTrack("a1", factory.createAudioSource(null)), listOf("s1"))
        // Opcode 12 resolves the promise with a map that holds the description under sdpInfo and
        // the transceiver list under transceiversInfo.
        DispatchTask(com.gardalor.WebRTCModule.W_2(), SessionDescription(SessionDescription.Type.ANSWER, "v=0"), connection, promise, 12).run()
        val answer = (promise.await().value as WritableMap).toHashMap()
        assertEquals(mapOf("sdp" to "v=0", "type" to "answer"), (answer["sdpInfo"] as WritableMap).toHashMap())
        assertEquals(mapOf("transceiverId" to "sender0", "mid" to null, "currentDirection" to "sendrecv"),
            ((answer["transceiversInfo"] as WritableNativeArray).toArrayList().single() as WritableMap).toHashMap())

        val relayed = mutableListOf<String>()
        val relay = cameraimpl.CaptureCallbackRelay().apply {
            callback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(s: CameraCaptureSession?, r: CaptureRequest?, t: TotalCaptureResult?) { relayed += "completed" }
                override fun onCaptureProgressed(s: CameraCaptureSession?, r: CaptureRequest?, p: CaptureResult?) { relayed += "progressed" }
                override fun onCaptureFailed(s: CameraCaptureSession?, r: CaptureRequest?, f: CaptureFailure?) { relayed += "failed" }
            }
        }
        // Opcodes 14, 15 and 16 forward to completed, progressed and failed in that order, and
        // they accept the null session, request and result.
        for (op in 14..16) DispatchTask(relay, null, null, null, op).run()
        assertEquals(listOf("completed", "progressed", "failed"), relayed)

        val launched = launchApp()
        // Opcode 2 emits one MessageNotificationTapped event whose keys take the three strings in
        // argument order.
        DispatchTask(launched.activity.get(), "conv-1", "Ann", "u7", 2).run()
        assertEquals(mapOf("conversationId" to "conv-1", "title" to "Ann", "peerUserId" to "u7"),
            (launched.events.payloadsOf("MessageNotificationTapped").single() as WritableMap).toHashMap())
    }

    @Test
    fun redBoxKeepsTheErrorAndMakesItsSurfaceOnce() {
        val devSupport = G_2()
        val stack = arrayOf(com.facebook.react.devsupport.a0_2())
        // The first run, with a message and a stack, puts an object in s whose module name is
        // RedBox.
        DispatchTask(devSupport, "boom", stack, null, 9).run()
        val surface = devSupport.s
        assertEquals("RedBox", surface.moduleName)
        // A shown dialog is attached before the second run, which must then keep the same object.
        surface.dialog = M_2(context).apply { show() }
        // The second run has no stack, and the asserts expect the new message in k and null in l.
        DispatchTask(devSupport, "again", null, null, 9).run()
        assertSame(surface, devSupport.s)
        assertEquals("again", devSupport.k)
        assertNull(devSupport.l)
    }

    @Test
    fun surfaceReleaseTellsTheListenerOnceAndKeepsANewerRequest() {
        var released = 0
        val request = PreviewSurfaceRequest()
        val future = androidx.concurrent.futures.n_2(null)
        val renderer = preview.TextureViewRenderer().apply {
            releaseListener = cameracore.SurfaceReleaseListener { released++ }
            releaseFuture = future
            // The renderer holds a request other than the one passed to the task, and that request
            // must still be there afterwards.
            surfaceRequest = PreviewSurfaceRequest()
        }
        val surface = Surface(SurfaceTexture(0))
        // Opcode 13 releases the given surface, clears releaseFuture and calls the release
        // listener.
        DispatchTask(renderer, surface, future, request, 13).run()
        // When the task runs again with the same future, the listener is not called a second time,
        // so the count stays at one.
        DispatchTask(renderer, Surface(SurfaceTexture(0)), future, request, 13).run()
        assertEquals(1, released)
        assertFalse(surface.isValid)
        assertNull(renderer.releaseFuture)
        assertNotNull(renderer.surfaceRequest)
    }

    @Test
    fun datePickerClicksTheYearOrDropsTheOwnersObservers() {
        val year = Calendar.getInstance().apply { set(Calendar.YEAR, 2031) }
        var clicked = false
        val dialog = Dialog(context)
        // Its text matches the holder's year, so this is the view the first run is expected to
        // click.
        val yearView = TextView(context).apply { this.text = "2031"; setOnClickListener { clicked = true } }
        dialog.setContentView(LinearLayout(context).apply { addView(TextView(context)); addView(yearView) })
        val datePicker = com.google.android.material.datepicker.s_2().apply { this.dialog = dialog }
        val holder = picker.CalendarHolder().apply { value = year }
        val owner = activity.HostActivity()
        val liveData = B_2()
        val mine = object : E_2 {}
        val other = object : E_2 {}
        // Of the two observers, only the first belongs to owner; the second has an unrelated
        // owner.
        liveData.b += SimpleEntry<E_2, A_2>(mine, A_2().apply { this.owner = owner })
        liveData.b += SimpleEntry<E_2, A_2>(other, A_2().apply { this.owner = Any() })

        // When a view shows the year, the run clicks it and leaves both observers in place.
        DispatchTask(datePicker, holder, null, liveData, owner).run()
        assertTrue(clicked)
        assertEquals(2, liveData.b.size)

        // No view shows this year, so the run instead removes the observer whose owner is owner
        // and leaves only other.
        holder.value = Calendar.getInstance().apply { set(Calendar.YEAR, 2032) }
        DispatchTask(datePicker, holder, null, liveData, owner).run()
        assertEquals(listOf(other), liveData.b.map { it.key })

        datePicker.dialog = null
        // No assert follows: this run passes only if a null dialog and an empty map raise nothing.
        DispatchTask(datePicker, holder, null, B_2(), owner).run()
    }

    @Test
    fun audioTrackReleaseShutsTheExecutorDownAtTheLastRelease() {
        // Builds a fresh mono 16-bit stream-mode track with a 4096-byte buffer on each call.
        fun track() = AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM)
        val executor = Executors.newSingleThreadExecutor()
        AudioOutput.releaseExecutor = executor
        // The count starts at two pending releases, so the executor must survive the first release
        // and be shut down by the second.
        AudioOutput.pendingReleaseCount = 2
        val handler = Handler(Looper.getMainLooper())
        val first = track()

        // Opcode 99 releases the track and posts work to the handler, which is why the main looper
        // is not idle afterwards.
        DispatchTask(first, TypedDispatcher(0, null), handler, audio.AudioTrackConfig(), 99).run()
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.state)
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        assertFalse(executor.isShutdown)

        // Opcode -1 counts the second release, so across both runs the count goes from 2 to 0,
        // which shuts the executor down and clears the static.
        DispatchTask(track(), null, handler, null, -1).run()
        assertEquals(0, AudioOutput.pendingReleaseCount)
        assertTrue(executor.isShutdown)
        assertNull(AudioOutput.releaseExecutor)
    }
}
