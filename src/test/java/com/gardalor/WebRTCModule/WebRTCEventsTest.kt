/*
 * Starts a React host with Hermes and the module package, then looks up the WebRTC module by name
 * from the host's context. Peer connection callbacks go through PeerConnectionObserver, and each
 * event is read back from the device event emitter after the task runner is drained.
 * ActivityResultHandler routes screen-share and document-picker results to the promise the request
 * or picker holds.
 */
package com.gardalor.WebRTCModule

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.reactnativedocumentpicker.RNDocumentPickerModule
import com.renravo.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The WebRTC module as the host registers it: peer connection events and screen-share consent. */
@RunWith(RobolectricTestRunner::class)
class WebRTCEventsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The host is started as it is built so currentReactContext is ready; JUnit makes a new
     * instance for each test, so each test gets its own host.
     */
    private val context = ReactHostImpl(
        app,
        DefaultReactHostDelegate(
            jsMainModulePath = "index",
            jsBundleLoader = JSBundleLoader.createAssetLoader(app, "assets://index.android.bundle", true),
            reactPackages = listOf(ModulePackage(0)),
            jsRuntimeFactory = HermesInstance(false),
            turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder()),
        ComponentFactory(), true, false).apply { start() }.currentReactContext as ReactApplicationContext
    private val module = context.getNativeModule("WebRTCModule") as WebRTCModule
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Queues a task behind everything already on the runner and waits up to five seconds for it,
     * so earlier work has finished when this returns.
     */
    private fun drainTaskRunner() {
        val done = CountDownLatch(1)
        TaskRunner.run { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    /**
     * Drains first so events sent from the runner have been recorded, then returns each payload
     * for the event as a plain map.
     */
    private fun sent(event: String): List<Map<String, Any?>> {
        drainTaskRunner()
        val recorder = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) as DeviceEventManagerModule.EventRecorder
        return recorder.payloadsOf(event).map { (it as WritableNativeMap).toHashMap() }
    }

    private fun map(value: Any?) = (value as WritableNativeMap).toHashMap()

    @Test
    fun peerConnectionEventsReachJavaScriptWithTheConnectionId() {
        val observer = PeerConnectionObserver(module, 7)
        // The observer goes to the factory before the connection exists and is handed the
        // connection afterwards, so it reports changes under id 7.
        val pc = module.mFactory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
        observer.peerConnection = pc
        // A minimal audio offer with one sendrecv m-line, mid 0; setting it as remote moves
        // signaling to have-remote-offer and adds one audio receiver.
        val offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }, SessionDescription(SessionDescription.Type.OFFER, offer))
        // Mid "0" and index 0 point at the offer's only m-line.
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)

        assertEquals(mapOf("pcId" to 7, "signalingState" to "have-remote-offer"), sent("peerConnectionSignalingStateChanged").single())
        val track = sent("peerConnectionOnTrack").single()
        assertEquals(7, track["pcId"])
        assertEquals("audio", map(map(track["receiver"])["track"])["kind"])
        // The observer stores the same receiver object the connection exposes, not a copy.
        assertSame(pc.receivers.single(), observer.receivers.values.single())
        val candidate = sent("peerConnectionGotICECandidate").single()
        assertEquals(7, candidate["pcId"])
        assertEquals(mapOf("sdpMLineIndex" to 0, "sdpMid" to "0", "candidate" to "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"), map(candidate["candidate"]))
        assertEquals(mapOf("pcId" to 7, "iceConnectionState" to "connected"), sent("peerConnectionIceConnectionChanged").single())
    }

    @Test
    fun screenCaptureConsentSharesTheScreenOrRejects() {
        context.setCurrentActivity(activity)
        val request = module.getUserMediaImpl
        val handler = ActivityResultHandler(0, request)
        val refused = RecordingPromise()
        request.promise = refused
        // A result for another request code is ignored, and the pending promise stays in place.
        handler.onActivityResult(activity, ScreenShareRequest.requestCode + 1, Activity.RESULT_CANCELED, null)
        assertSame(refused, request.promise)

        // Cancelling consent rejects with DOMException and releases the promise.
        handler.onActivityResult(activity, ScreenShareRequest.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals("DOMException", refused.code)
        assertNull(request.promise)

        val consent = Intent("consent")
        val shared = RecordingPromise()
        request.promise = shared
        handler.onActivityResult(activity, ScreenShareRequest.requestCode, Activity.RESULT_OK, consent)
        // Draining lets the capture started on the runner finish before the resolved stream is
        // read.
        drainTaskRunner()
        val stream = map(shared.await().value)
        val trackId = map(stream["track"])["id"]
        assertEquals("video", map(stream["track"])["kind"])
        // The capture is made with the consent the result carried.
        assertSame(consent, (request.tracks[trackId]!!.sourceHandle as DisplaySizeHandler).mediaProjectionPermissionResultData)
        assertNull(request.intent)
        assertNull(request.promise)
    }

    @Test
    fun documentPickerResultsSettleThePickersPromise() {
        val picker = RNDocumentPickerModule(context)
        val handler = ActivityResultHandler(1, picker)
        // Installs a fresh promise on the picker, feeds one result and returns the promise so its
        // value or code can be checked.
        fun pick(requestCode: Int, resultCode: Int, data: Intent?) =
            RecordingPromise().also { picker.promise = it; handler.onActivityResult(activity, requestCode, resultCode, data) }

        val document = Intent().setData(Uri.parse("content://docs/1"))
        // Request code 41 resolves with a list of picked documents and 42 with a single map; each
        // map holds only the document's uri.
        assertEquals(listOf(mapOf("uri" to "content://docs/1")), (pick(41, Activity.RESULT_OK, document).value as List<*>).map { map(it) })
        assertEquals(mapOf("uri" to "content://docs/1"), map(pick(42, Activity.RESULT_OK, document).value))
        assertEquals("DOCUMENT_PICKER_CANCELED", pick(41, Activity.RESULT_CANCELED, null).code)
        // A request code the picker does not own leaves the promise with neither a value nor a
        // code.
        val foreign = pick(7, Activity.RESULT_OK, document)
        assertNull(foreign.value ?: foreign.code)
    }
}
