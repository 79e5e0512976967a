/*
 * Supplies the shared pieces of the call tests: two recorders that append each callback as a name
 * plus arguments in call order, a builder for the remote side's SDP, and CallHarness. The harness
 * writes the auth token and API base URL to the app's prefs, registers the recording bridge
 * globally and creates the service. It then drives the service with intents and injected engine
 * events. A test goes incoming or outgoing, delivers SDP, accepts, reports ICE states and then
 * reads the recorders. close() must run after each test, since the bridge and pending offer are
 * static.
 */
package com.renravo.call

import com.renravo.idle
import android.content.Intent
import apiserver.ApiServer
import com.renravo.ChatAuthPrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.webrtc.PeerConnection
import org.webrtc.RTCStats

/** What the service tells the signaling bridge, in order: name and arguments. */
class RecordingBridge : CallService.SignalingBridge {
    /**
     * Every bridge callback in arrival order; tests read it through the helpers below.
     */
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    /**
     * Keeps order, so first() and last() are the earliest and latest call of that name.
     */
    fun named(name: String) = calls.filter { it.first == name }.map { it.second }
    /**
     * The SDP of the latest such call; last() throws if none was recorded.
     */
    fun sdp(name: String) = named(name).last()[1] as String
    fun states() = named("stateChanged").map { it[1] }
    /**
     * Formats each diagnostic as "tag: line", which is what tests match prefixes against.
     */
    fun diagnostics() = named("diagnostic").map { "${it[0]}: ${it[1]}" }

    override fun onNeedEncryptedOffer(callId: String, sdp: String) { calls += "offer" to listOf(callId, sdp) }
    override fun onNeedEncryptedAnswer(callId: String, sdp: String) { calls += "answer" to listOf(callId, sdp) }
    override fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {
        calls += "ice" to listOf(callId, candidate, sdpMid, sdpMLineIndex)
    }
    override fun onNeedEncryptedHangup(callId: String, reason: String) { calls += "hangup" to listOf(callId, reason) }
    override fun onNeedEncryptedMute(callId: String, muted: Boolean) { calls += "mute" to listOf(callId, muted) }
    override fun onNeedEncryptedHold(callId: String, onHold: Boolean, disabledVideo: Boolean) {
        calls += "hold" to listOf(callId, onHold, disabledVideo)
    }
    override fun onCallStateChanged(callId: String, state: String) { calls += "stateChanged" to listOf(callId, state) }
    override fun onCallDiagnostic(tag: String, line: String) { calls += "diagnostic" to listOf(tag, line) }
    /**
     * Only callId, packetsReceived, packetsLost, jitterMs and audioLevel are kept, so tests
     * compare five-element lists.
     */
    override fun onInboundAudioStats(
        callId: String, packetsReceived: Long, packetsLost: Long, jitterMs: Double, concealedSamples: Long,
        silentConcealedSamples: Long, totalSamplesReceived: Long, audioLevel: Double, bytesReceived: Long
    ) { calls += "inboundAudio" to listOf(callId, packetsReceived, packetsLost, jitterMs, audioLevel) }
}

/** What the service tells its UI listener, in order. */
class RecordingListener : CallService.CallServiceListener {
    val calls = mutableListOf<Pair<String, Any?>>()

    fun named(name: String) = calls.filter { it.first == name }.map { it.second }

    override fun onCallStateChanged(info: CallService.CallInfo) { calls += "state" to info.state }
    override fun onLocalVideoTrackReady(track: org.webrtc.VideoTrack) { calls += "localVideo" to track }
    override fun onRemoteVideoTrackReady(track: org.webrtc.VideoTrack) { calls += "remoteVideo" to track }
    override fun onQualityUpdate(sample: CallService.QualitySample) { calls += "quality" to sample }
    override fun onError(message: String) { calls += "error" to message }
    /**
     * Stored as a (devices, active) pair so one assertion checks both.
     */
    override fun onAudioDevicesChanged(devices: List<String>, active: String) { calls += "devices" to (devices to active) }
    override fun onReconnectingChanged(active: Boolean) { calls += "reconnecting" to active }
    override fun onCameraSwitched(front: Boolean) { calls += "cameraSwitched" to front }
    override fun onInterruptedChanged(interrupted: Boolean) { calls += "interrupted" to interrupted }
    override fun onPeerMutedChanged(muted: Boolean) { calls += "peerMuted" to muted }
    override fun onPeerHeldChanged(held: Boolean) { calls += "peerHeld" to held }
}

/** A remote peer's SDP with one sending m= line per kind, as the other app would make it. */
fun remoteSdp(vararg kinds: String) = buildString {
    append("v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
    kinds.forEachIndexed { i, kind -> append("m=$kind 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\na=sendrecv\r\n") }
}

/**
 * A call service started by intents as Android starts it, with the API server stand-in behind the
 * app's own settings and a recording bridge registered where CallBridgeModule registers itself.
 */
class CallHarness {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A server started per harness and stopped in close(); its base URL goes into the prefs below.
     */
    val api: ApiServer = ApiServer.start()
    val bridge = RecordingBridge()
    val listener = RecordingListener()
    /**
     * Increased on each send so each start command has its own id.
     */
    private var startId = 0
    private val controller: ServiceController<CallService>

    init {
        // commit() writes synchronously, so the token and base URL are in place before the service
        // is created.
        ChatAuthPrefs.get(app).edit().putString("auth_token", "t0k").putString("api_base_url", api.baseUrl).commit()
        // Set before the service exists, so the service finds it where CallBridgeModule registers
        // itself.
        CallBridgeModule.globalBridge = bridge
        // Clears any offer a previous harness left in the static field.
        CallService.pendingOffer = null
        controller = Robolectric.buildService(CallService::class.java).create()
        service.listener = listener
    }

    val service: CallService get() = controller.get()
    /**
     * Throws if the service has no peer connection yet, so use it only after a call is set up.
     */
    val pc: PeerConnection get() = service.peerConnection!!
    /**
     * Null when the service has no call.
     */
    val state get() = service.callInfo?.state

    fun send(action: String, vararg extras: Pair<String, String>): CallService {
        // Actions are short names prefixed with com.renravo.call., and every extra is a string.
        val intent = Intent(app, CallService::class.java).setAction("com.renravo.call.$action")
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        controller.withIntent(intent).startCommand(0, ++startId)
        return service
    }

    fun incoming(callId: String = "call-in-1", kind: String = "audio") = send(
        "START_INCOMING", "callId" to callId, "callerName" to "Alice", "mediaKind" to kind,
        "conversationId" to "conv-1", "peerUserId" to "user-a", "avatarUrl" to "/u/a.png"
    )

    fun outgoing(callId: String = "call-out-1", kind: String = "audio") = send(
        "START_OUTGOING", "callId" to callId, "callerName" to "Bob", "mediaKind" to kind,
        "conversationId" to "conv-2", "peerUserId" to "user-b",
        "iceServersJson" to """[{"urls":["stun:127.0.0.1:3478"]},{"urls":"turn:127.0.0.1:3478","username":"u","credential":"p"}]"""
    )

    /** An incoming call answered and connected: IN_CALL. */
    fun inCall(kind: String = "audio", callId: String = "call-in-1"): CallService {
        incoming(callId, kind)
        // The offer's kinds follow the call's media kind: audio alone, or audio and video.
        service.deliverOfferSdp(callId, remoteSdp(*if (kind == "video") arrayOf("audio", "video") else arrayOf("audio")), "[]")
        service.acceptCall()
        // CONNECTED after accept takes the call to IN_CALL, and idle() delivers the queued
        // notifications.
        ice(PeerConnection.IceConnectionState.CONNECTED)
        idle()
        return service
    }

    /** The engine reports an ICE connection state, as libwebrtc does through the observer. */
    fun ice(state: PeerConnection.IceConnectionState) = pc.observer.onIceConnectionChange(state)

    /** Stats the remote side reports over RTCP, which a plain engine never receives. */
    fun network(type: String, id: String, timestampUs: Long, vararg members: Pair<String, Any>) =
        pc.reportFromNetwork(RTCStats(timestampUs, type, id, mutableMapOf(*members)))

    /** Static state lives per sandbox: leave no service, bridge or offer behind for the next test. */
    fun close() {
        controller.destroy()
        CallBridgeModule.globalBridge = null
        CallService.pendingOffer = null
        api.stop()
    }
}
