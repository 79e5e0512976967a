/*
 * Drives the call bridge module the way JavaScript would and checks what reaches CallService and
 * what comes back as events. Each test launches the app, grants microphone and camera, and takes
 * the module from the React context. A module call that starts the service only queues an intent,
 * so startRequestedService must run next to create the service from that intent before any service
 * state can be read. Events are read from the recorder by name, call state comes back through a
 * promise, and the After step destroys any service still held.
 */
package com.renravo

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.internal.mlkit_vision_face_bundled.HeadlessTaskContexts
import com.renravo.call.CallActivity
import com.renravo.call.CallBridgeModule
import com.renravo.call.CallService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CallBridgeModuleTest {
    private lateinit var js: LaunchedApp
    private lateinit var bridge: CallBridgeModule
    /**
     * Null until a test starts the service, and set back to null when a test destroys it itself,
     * so the After step does not destroy it twice.
     */
    private var service: ServiceController<CallService>? = null

    /**
     * A minimal remote description with one audio media section, used as the peer's offer or, with
     * an origin line added, as its answer.
     */
    private val remoteSdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"

    @Before
    fun launch() {
        js = launchApp()
        shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        bridge = js.module("CallBridgeModule")
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Android starts the service the module asked for; returns the intent it was given. */
    private fun startRequestedService(): Intent {
        val intent = shadowOf(js.app).nextStartedService
        // Starts the service with no flags and start id 1; the 100 ms idle then lets the work the
        // service posts on the main looper run.
        service = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1)
        idle(100)
        return intent
    }

    /**
     * Payloads of every emit of one event, in order, each turned into a plain map.
     */
    private fun sent(event: String) = js.events.payloadsOf(event).map { (it as WritableMap).toHashMap() }

    /**
     * Resolves getCallState and returns its map, or null when the promise resolved with no value,
     * as happens once the service is gone.
     */
    private fun callState(): Map<String, Any?>? =
        (RecordingPromise().also { bridge.getCallState(it) }.await().value as WritableMap?)?.toHashMap()

    /**
     * Keys of the keep-alive tasks running in the React context; an outgoing call starts one, and
     * the end of the call leaves none.
     */
    private fun keepAliveTasks() = HeadlessTaskContexts.forContext(js.context).runningTaskKeys()

    @Test
    fun outgoingCallAsksJsForTheOfferTakesTheAnswerAndHangsUp() {
        bridge.startOutgoingCall("out-1", "conv-1", "peer-1", "Ann", "audio", "[]", null)
        val intent = startRequestedService()
        assertEquals("com.renravo.call.START_OUTGOING", intent.action)
        // The null photo URL passed above reaches the service as an empty string extra.
        assertEquals(listOf("out-1", "conv-1", "peer-1", "Ann", "audio", "[]", ""),
            listOf("callId", "conversationId", "peerUserId", "callerName", "mediaKind", "iceServersJson", "peerPhotoUrl")
                .map { intent.getStringExtra(it) })
        val offer = sent("CallBridge:needEncryptedOffer").single()
        assertEquals("out-1", offer["callId"])
        assertTrue((offer["sdp"] as String).contains("m=audio"))
        assertEquals(listOf("CallJsTimerKeepAlive"), keepAliveTasks())

        // A candidate before the answer waits; the answer hands it to the connection.
        bridge.deliverIceCandidate("out-1", "candidate:1 1 udp 1 10.0.0.2 5000 typ host", "0", 0)
        idle()
        // The candidate arrives before there is any remote description, so the service holds it in
        // its pending list.
        assertEquals(1, CallService.instance!!.pendingRemoteCandidates.size)
        // An origin line is added to the shared sdp so it can serve as the answer.
        bridge.deliverAnswerSdp("out-1", remoteSdp.replace("v=0", "v=0\r\no=- 2 1 IN IP4 127.0.0.1"))
        idle()
        assertEquals(0, CallService.instance!!.pendingRemoteCandidates.size)
        assertEquals("connecting", callState()!!["state"])

        bridge.hangup("out-1", "caller_hangup")
        idle()
        assertEquals(mapOf("callId" to "out-1", "reason" to "caller_hangup"), sent("CallBridge:needEncryptedHangup").single())
        assertEquals("ended", sent("CallBridge:stateChanged").last()["state"])
        // The test destroys the service itself and clears the field so the After step skips it.
        service!!.destroy()
        service = null
        assertNull(callState())
        assertEquals(emptyList<String>(), keepAliveTasks())
    }

    @Test
    fun offerBeforeTheServiceWaitsThenAcceptAnswersIt() {
        // The offer arrives before any service exists, so it is parked in the static pendingOffer
        // until the incoming service starts and takes it.
        bridge.deliverOfferSdp("in-1", remoteSdp, "[]")
        idle()
        assertEquals("in-1", CallService.pendingOffer!!.callId)

        bridge.startIncomingCallService("in-1", "Bo", "audio", "conv-2", "peer-2")
        val intent = startRequestedService()
        assertEquals("com.renravo.call.START_INCOMING", intent.action)
        // Starting the service took the parked offer, so the static slot is empty again.
        assertNull(CallService.pendingOffer)
        assertEquals("incoming_ringing", callState()!!["state"])

        bridge.acceptCall("in-1")
        // The 100 ms of idle lets the answer be created and its event emitted.
        idle(100)
        val answer = sent("CallBridge:needEncryptedAnswer").single()
        assertEquals("in-1", answer["callId"])
        assertTrue((answer["sdp"] as String).contains("m=audio"))

        bridge.deliverPeerMute("in-1", true)
        bridge.deliverPeerHold("in-1", true)
        idle()
        val state = callState()!!
        assertEquals(true, state["peerMuted"])
        assertEquals(true, state["peerHeld"])
        assertEquals("in-1", state["callId"])
        assertEquals("conv-2", state["conversationId"])
    }

    @Test
    fun controlsFromJsActOnTheCallAndItsScreen() {
        // Registers front camera "0" and back camera "1", so the video call has a camera to open
        // and switchCamera has a second one to move to.
        val cameras = shadowOf(js.app.getSystemService(CameraManager::class.java))
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
        bridge.startOutgoingCall("vid-1", "conv-3", "peer-3", "Cy", "video", "[]", "http://127.0.0.1/a.jpg")
        startRequestedService()
        // Takes the activity the call started off the queue, so the later check reads the one that
        // restoreCallUi starts.
        shadowOf(js.app).nextStartedActivity
        val svc = CallService.instance!!

        bridge.setMicMuted(true)
        assertEquals(true, callState()!!["isMuted"])
        assertEquals(mapOf("callId" to "vid-1", "muted" to true), sent("CallBridge:needEncryptedMute").single())
        bridge.setSpeakerOn(false)
        assertEquals(false, callState()!!["isSpeakerOn"])
        // Choosing the SPEAKER device turns the speaker back on after setSpeakerOn(false).
        bridge.setAudioDevice("SPEAKER")
        assertEquals(true, callState()!!["isSpeakerOn"])
        bridge.setCameraOn(false)
        assertEquals(false, callState()!!["isCameraOn"])
        // The facing before the switch is recorded; the check after only needs it to have changed,
        // whichever side it started on.
        val front = svc.isCameraFront()
        bridge.switchCamera()
        assertFalse(front == svc.isCameraFront())
        bridge.updatePeerPhoto("http://127.0.0.1/b.jpg")
        assertEquals("http://127.0.0.1/b.jpg", svc.callInfo!!.avatarUrl)

        bridge.restoreCallUi()
        val screen = shadowOf(js.app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, screen.component!!.className)
        assertEquals("vid-1", screen.getStringExtra("callId"))
        // A screen restored during an unanswered outgoing call opens in outgoing_ringing.
        assertEquals("outgoing_ringing", screen.getStringExtra("initialState"))
    }
}
