/*
 * Covers how a call is set up and torn down: an incoming call that rings and answers only after
 * accept, accept before the offer, an outgoing call with ringback, hang-up, decline from the
 * notification, a busy reply to a second call, events queued until a bridge is attached, and the
 * path from JavaScript through CallBridgeModule. Each test drives a fresh CallHarness by intents
 * and engine events and closes it in tearDown. Assertions read the recording bridge, the API
 * server's recorded requests, Robolectric shadows of the service and vibrator, and the peer
 * connection's stats.
 */
package com.renravo.call

import com.renravo.idle
import android.app.Notification
import android.content.Context
import android.os.Vibrator
import com.renravo.call.CallService.CallState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.facebook.react.bridge.ReadableMap
import com.renravo.launchApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection.IceConnectionState

/** The incoming and outgoing call, hang-up and decline, busy, and the queued bridge. */
@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private val h = CallHarness()
    private val bridge = h.bridge

    @After
    fun tearDown() = h.close()

    /**
     * Collects the address of every remote-candidate stats entry; the list is returned right after
     * getStats, so the callback must have run by then.
     */
    private fun remoteCandidates() = mutableListOf<String>().also { out ->
        h.pc.getStats { r -> r.statsMap.values.filter { it.type == "remote-candidate" }.forEach { out += it.members["address"] as String } }
    }

    @Test
    fun incomingCallRingsAndAnswersOnlyAfterAccept() {
        val svc = h.incoming()
        assertEquals(CallState.INCOMING_RINGING, h.state)
        val notification = shadowOf(svc).lastForegroundNotification
        assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(shadowOf(svc.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        // The first API request is the ringing notice, authorized with the token the harness
        // stored in the auth prefs.
        val ringing = h.api.awaitRequest(0)
        assertEquals("POST /calls/call-in-1/ringing", "${ringing.method} ${ringing.path}")
        assertEquals("Bearer t0k", ringing.authorization)

        svc.deliverOfferSdp("call-in-1", remoteSdp("audio"), "[]")
        idle()
        // The offer is already set, so this candidate is applied at once even though the call is
        // still ringing.
        svc.deliverIceCandidate("call-in-1", "candidate:1 1 udp 2122260223 10.0.0.7 50000 typ host", "0", 0)
        assertEquals(listOf("10.0.0.7"), remoteCandidates())
        // No answer is sent before acceptance, and the call stays INCOMING_RINGING.
        assertTrue(bridge.named("answer").isEmpty())
        assertEquals(CallState.INCOMING_RINGING, h.state)

        // Accepting moves to CONNECTING, sends a sendrecv audio answer and stops the vibration.
        svc.acceptCall()
        assertEquals(CallState.CONNECTING, h.state)
        val answer = bridge.sdp("answer")
        assertTrue(answer, answer.contains("m=audio") && answer.contains("a=sendrecv"))
        assertFalse(shadowOf(svc.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)

        // CONNECTED moves to IN_CALL, the only state reported so far; one second later the first
        // inbound audio report goes out.
        h.ice(IceConnectionState.CONNECTED)
        idle(1_000)
        assertEquals(CallState.IN_CALL, h.state)
        assertEquals(listOf("in_call"), bridge.states())
        assertTrue(svc.callInfo!!.connectedAt > 0)
        assertEquals(1, bridge.named("inboundAudio").size)
    }

    @Test
    fun acceptBeforeTheOfferAnswersOnceTheOfferLands() {
        val svc = h.incoming(kind = "video")
        // Accepting before the offer leaves the call CONNECTING with nothing to answer yet.
        svc.acceptCall()
        assertEquals(CallState.CONNECTING, h.state)
        assertTrue(bridge.named("answer").isEmpty())

        svc.deliverOfferSdp("call-in-1", remoteSdp("audio", "video"), "[]")
        idle()
        val answer = bridge.sdp("answer")
        assertTrue(answer, answer.contains("m=audio") && answer.contains("m=video"))
        // Splitting on a=sendrecv gives one more part than there are matches, so two means both
        // audio and video send and receive.
        assertEquals(2, answer.split("a=sendrecv").size - 1)
        // The caller's video track reached the UI.
        assertEquals(1, h.listener.named("remoteVideo").size)
        // A video call is heard on the speaker.
        assertTrue(h.service.callInfo!!.isSpeakerOn)
    }

    @Test
    fun outgoingCallOffersRingsBackAndConnects() {
        val svc = h.outgoing(kind = "video")
        assertEquals(CallState.OUTGOING_RINGING, h.state)
        // Robolectric's AudioTrack takes no static PCM, so the tone itself may report FAILED.
        assertTrue(bridge.diagnostics().first(), bridge.diagnostics().first().startsWith("ringback: ringback start"))
        val offer = bridge.sdp("offer")
        // The offer carries the outgoing call id as its first argument.
        assertEquals("call-out-1", bridge.named("offer").single()[0])
        assertTrue(offer, offer.contains("m=audio") && offer.contains("m=video"))

        // A candidate that arrives before the answer waits for the remote description.
        svc.deliverIceCandidate("call-out-1", "candidate:1 1 udp 2122260223 10.0.0.9 50002 typ host", "0", 0)
        assertTrue(remoteCandidates().isEmpty())
        svc.deliverAnswerSdp("call-out-1", remoteSdp("audio", "video"))
        // The answer moves the call to CONNECTING and applies the candidate that was waiting.
        assertEquals(CallState.CONNECTING, h.state)
        assertEquals(listOf("10.0.0.9"), remoteCandidates())

        h.ice(IceConnectionState.CONNECTED)
        assertEquals(CallState.IN_CALL, h.state)

        // An audio call offers audio only.
        h.outgoing("call-out-2")
        val audioOffer = bridge.sdp("offer")
        assertTrue(audioOffer.contains("m=audio") && !audioOffer.contains("m=video"))
    }

    @Test
    fun hangupSignalsEndsReleasesAndStops() {
        val svc = h.inCall()
        // A local hang-up goes to the bridge with its reason, reports ended and releases the peer
        // connection.
        svc.hangup("caller_hangup")
        assertEquals(listOf("call-in-1", "caller_hangup"), bridge.named("hangup").single())
        assertEquals(listOf("in_call", "ended"), bridge.states())
        assertEquals(CallState.ENDED, h.state)
        assertNull(svc.peerConnection)
        // The service stops itself within 500 ms; no /end request goes to the API for this reason.
        idle(500)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(h.api.requests().none { it.path.endsWith("/end") })
    }

    @Test
    fun declineFromTheNotificationPostsEndToTheApi() {
        h.incoming()
        // Consumes the ringing request so the next awaited one, index 1, is the decline.
        h.api.awaitRequest(0)
        h.send("HANGUP")
        // A HANGUP intent while ringing is a decline: reason callee_declined to the bridge and a
        // POST to /end with that reason as JSON.
        assertEquals(listOf("call-in-1", "callee_declined"), bridge.named("hangup").single())
        assertEquals(CallState.ENDED, h.state)
        val end = h.api.awaitRequest(1)
        assertEquals("/calls/call-in-1/end", end.path)
        assertEquals("""{"reason":"callee_declined"}""", end.body)
    }

    @Test
    fun secondIncomingCallDuringALiveCallIsBusy() {
        h.inCall()
        h.api.awaitRequest(0)
        // A second incoming call during a live one is refused through the API with reason busy;
        // the live call, its id and its state stay as they were.
        h.incoming("call-in-2")
        val busy = h.api.awaitRequest(1)
        assertEquals("/calls/call-in-2/end", busy.path)
        assertEquals("""{"reason":"busy"}""", busy.body)
        assertEquals("call-in-1", h.service.callInfo!!.callId)
        assertEquals(CallState.IN_CALL, h.state)
        assertTrue(bridge.named("hangup").isEmpty())
    }

    @Test
    fun bridgeAttachedLaterReceivesQueuedEventsInOrder() {
        // Both the global bridge and the service's bridge are cleared, so the offer, hangup and
        // state change have nowhere to go and wait in order.
        CallBridgeModule.globalBridge = null
        val late = RecordingBridge()
        h.service.setSignalingBridge(null)
        h.outgoing()
        h.service.hangup("caller_hangup")
        assertTrue(bridge.calls.isEmpty())
        // Attaching a bridge replays the waiting events in the order they arose.
        h.service.setSignalingBridge(late)
        assertEquals(listOf("offer", "hangup", "stateChanged"), late.calls.map { it.first })
    }

    @Test
    fun javaScriptPlacesAndEndsACallThroughTheRegisteredModule() {
        // Starts the app's JavaScript side, so calls go through the registered module as they
        // would from the UI.
        val js = launchApp()
        val module = js.module<CallBridgeModule>("CallBridgeModule")
        module.startOutgoingCall("call-js-1", "conv-3", "user-c", "Carol", "audio", "[]", null)
        // The module starts the service by intent; building a service from that intent runs it as
        // Android would.
        val started = shadowOf(h.app).nextStartedService
        val controller = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        val svc = controller.get()
        idle(100)
        // The offer reaches JavaScript as a CallBridge:needEncryptedOffer event with the call id
        // and an audio SDP.
        val offer = js.events.payloadsOf("CallBridge:needEncryptedOffer").single() as ReadableMap
        assertEquals("call-js-1", offer.getString("callId"))
        assertTrue(offer.getString("sdp")!!.contains("m=audio"))

        module.deliverAnswerSdp("call-js-1", remoteSdp("audio"))
        idle()
        assertEquals(CallState.CONNECTING, svc.callInfo!!.state)
        module.hangup("call-js-1", "caller_hangup")
        idle()
        assertEquals("caller_hangup", (js.events.payloadsOf("CallBridge:needEncryptedHangup").single() as ReadableMap).getString("reason"))
        assertEquals("ended", (js.events.payloadsOf("CallBridge:stateChanged").last() as ReadableMap).getString("state"))
        // This service is not the harness's, so the test destroys it itself.
        controller.destroy()
    }
}
