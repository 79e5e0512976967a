/*
 * Connects React Native JS to the native call service in both directions. JS calls either build
 * intents that start CallService in the foreground, or forward SDP, ICE, mute, hold and control
 * commands to the static CallService.instance, many of them posted to the main thread. Through
 * CallService.SignalingBridge, the service calls this module's on* methods, and each becomes a
 * "CallBridge:..." device event carrying a small map. Two pieces of state are shared: the
 * companion's globalBridge and the bridge the service currently holds. ensureBridge re-attaches
 * this module after a start and before signaling. Most commands sent while no service exists are
 * dropped; only an offer is kept, in CallService.pendingOffer.
 */
package com.renravo.call

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

@ReactModule(name = CallBridgeModule.NAME)
class CallBridgeModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), CallService.SignalingBridge {

    /**
     * NAME is the module name JS looks up. globalBridge is written by initialize,
     * startOutgoingCall and startIncomingCallService, so it names whichever of these ran last;
     * Volatile makes the write visible across threads.
     */
    companion object {
        const val NAME = "CallBridgeModule"
        /** Most recently activated module. */
        @Volatile
        var globalBridge: CallService.SignalingBridge? = null
    }

    override fun getName(): String = NAME

    /**
     * Attaching the service bridge only does something when a service already exists; otherwise a
     * later ensureBridge call does it.
     */
    override fun initialize() {
        super.initialize()
        // Attach ourselves as the signaling bridge if the service is already running.
        CallService.instance?.setSignalingBridge(this)
        // Set even when no service exists yet.
        globalBridge = this
        // Hand the context to the process-wide JS-timer keep-alive.
        CallJsTimerKeepAlive.attachReactContext(reactContext)
    }

    // ── JS → Native ──────────────────────────────────────────────────────────

    @ReactMethod
    fun startOutgoingCall(
        callId: String,
        conversationId: String,
        peerUserId: String,
        callerName: String,
        mediaKind: String,
        iceServersJson: String,
        peerPhotoUrl: String?
    ) {
        // Recorded before the intent is sent, so globalBridge already names this module when the
        // service is asked to start.
        globalBridge = this
        // All call parameters travel as string extras; a null peerPhotoUrl is sent as an empty
        // string.
        val intent = Intent(reactContext, CallService::class.java).apply {
            action = CallService.ACTION_START_OUTGOING
            putExtra("callId", callId)
            putExtra("callerName", callerName)
            putExtra("mediaKind", mediaKind)
            putExtra("conversationId", conversationId)
            putExtra("peerUserId", peerUserId)
            putExtra("iceServersJson", iceServersJson)
            putExtra("peerPhotoUrl", peerPhotoUrl ?: "")
        }
        // Starting a service is asynchronous, so CallService.instance can still be null right
        // after this returns.
        reactContext.startForegroundService(intent)

        // The 100 ms delay gives the service time to come up. If instance is still null then,
        // ensureBridge does nothing, and attaching waits for the next ensureBridge call from
        // deliverOfferSdp, deliverAnswerSdp, deliverIceCandidate or acceptCall.
        Handler(Looper.getMainLooper()).postDelayed({
            ensureBridge()
        }, 100)
    }

    @ReactMethod
    fun startIncomingCallService(
        callId: String,
        callerName: String,
        mediaKind: String,
        conversationId: String,
        peerUserId: String
    ) {
        // Same flow as startOutgoingCall, but the intent carries no ICE servers or peer photo.
        globalBridge = this
        val intent = Intent(reactContext, CallService::class.java).apply {
            action = CallService.ACTION_START_INCOMING
            putExtra("callId", callId)
            putExtra("callerName", callerName)
            putExtra("mediaKind", mediaKind)
            putExtra("conversationId", conversationId)
            putExtra("peerUserId", peerUserId)
        }
        reactContext.startForegroundService(intent)
        // Ensure bridge is attached after service starts
        Handler(Looper.getMainLooper()).postDelayed({
            ensureBridge()
        }, 100)
    }

    @ReactMethod
    fun restoreCallUi() {
        // Does nothing when no service is running or the service has no callInfo; otherwise it
        // reopens CallActivity with the state enum's name in lowercase.
        val svc = CallService.instance
        val info = svc?.callInfo ?: return

        CallActivity.launch(
            reactContext,
            info.callId,
            info.callerName,
            info.mediaKind,
            info.conversationId,
            info.state.name.lowercase(),
            info.avatarUrl
        )
    }

    @ReactMethod
    fun addListener(eventName: String) { /* RN requirement */ }

    @ReactMethod
    fun removeListeners(count: Int) { /* RN requirement */ }

    @ReactMethod
    fun debugLog(tag: String, message: String) {
        // Logs at error level whatever the content, so JS lines still show when lower log levels
        // are filtered out.
        Log.e(tag, message)
    }

    @ReactMethod
    fun deliverOfferSdp(callId: String, sdp: String, iceServersJson: String) {
        Log.d("CallBridgeModule", "deliverOfferSdp called: callId=$callId serviceInstance=${CallService.instance != null}")
        // Runs on the calling thread, before the delivery is posted, so the bridge is in place
        // when the service handles the offer.
        ensureBridge()
        // Post to the main thread; queue the offer if the service isn't up yet.
        Handler(Looper.getMainLooper()).post {
            val svc = CallService.instance
            if (svc != null) {
                svc.deliverOfferSdp(callId, sdp, iceServersJson)
            } else {
                Log.w("CallBridgeModule", "deliverOfferSdp: service not ready, queueing offer")
                // There is a single pending slot, so a second offer sent before the service exists
                // replaces the first.
                CallService.pendingOffer = CallService.Companion.PendingOfferData(callId, sdp, iceServersJson)
            }
        }
    }

    @ReactMethod
    fun deliverAnswerSdp(callId: String, sdp: String) {
        // Unlike offers, answers and ICE candidates are dropped silently when no service instance
        // exists at the time the posted block runs.
        ensureBridge()
        Handler(Looper.getMainLooper()).post { CallService.instance?.deliverAnswerSdp(callId, sdp) }
    }

    @ReactMethod
    fun deliverIceCandidate(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        ensureBridge()
        Handler(Looper.getMainLooper()).post { CallService.instance?.deliverIceCandidate(callId, candidate, sdpMid, sdpMLineIndex) }
    }

    @ReactMethod
    fun deliverPeerMute(callId: String, muted: Boolean) {
        // The callId is ignored; the flag is applied to whatever call the running service holds.
        Handler(Looper.getMainLooper()).post { CallService.instance?.setPeerMuted(muted) }
    }

    @ReactMethod
    fun deliverPeerHold(callId: String, held: Boolean) {
        Handler(Looper.getMainLooper()).post { CallService.instance?.setPeerHeld(held) }
    }

    /** Returns the current call state from the service, or null when there is no call. */
    @ReactMethod
    fun getCallState(promise: Promise) {
        // Resolves null when there is no service or no call, so JS must treat null as "no call".
        val svc = CallService.instance
        val info = svc?.callInfo
        if (info == null) {
            promise.resolve(null)
            return
        }
        val map = Arguments.createMap().apply {
            putString("callId", info.callId)
            putString("state", info.state.name.lowercase())
            putString("callerName", info.callerName)
            putString("mediaKind", info.mediaKind)
            putString("conversationId", info.conversationId)
            putBoolean("isMuted", info.isMuted)
            putBoolean("isSpeakerOn", info.isSpeakerOn)
            putBoolean("isCameraOn", info.isCameraOn)
            // WritableMap has no long type, so timestamps are sent as doubles, which stay exact
            // for integers up to 2^53.
            putDouble("answeredAt", info.answeredAt.toDouble())
            putDouble("startedAt", info.startedAt.toDouble())
            putDouble("connectedAt", info.connectedAt.toDouble())
            // These flags read CallService.instance again instead of svc; if the service goes away
            // between reads, they fall back to false.
            putBoolean("reconnecting", CallService.instance?.isReconnecting() ?: false)
            putBoolean("interrupted", CallService.instance?.isInterrupted() ?: false)
            putBoolean("peerHeld", CallService.instance?.isPeerHeld() ?: false)
            putBoolean("peerMuted", CallService.instance?.isPeerMuted() ?: false)
        }
        promise.resolve(map)
    }

    @ReactMethod
    fun setMicMuted(muted: Boolean) {
        // These setters call the service directly on the calling thread, not posted to the main
        // thread like the deliver* methods, and do nothing without a service.
        CallService.instance?.setMicMuted(muted, true)
    }

    @ReactMethod
    fun setSpeakerOn(on: Boolean) {
        CallService.instance?.setSpeakerOn(on)
    }

    @ReactMethod
    fun setAudioDevice(device: String) {
        CallService.instance?.setAudioDevice(device)
    }

    // ── Native → JS ───────────────────────────────────────────────────────────

    override fun onNeedEncryptedOffer(callId: String, sdp: String) =
        sendEvent("CallBridge:needEncryptedOffer", Arguments.createMap().apply {
            putString("callId", callId)
            putString("sdp", sdp)
        })

    override fun onNeedEncryptedAnswer(callId: String, sdp: String) =
        sendEvent("CallBridge:needEncryptedAnswer", Arguments.createMap().apply {
            putString("callId", callId)
            putString("sdp", sdp)
        })

    override fun onNeedEncryptedHangup(callId: String, reason: String) =
        sendEvent("CallBridge:needEncryptedHangup", Arguments.createMap().apply {
            putString("callId", callId)
            putString("reason", reason)
        })

    override fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) =
        sendEvent("CallBridge:needEncryptedIce", Arguments.createMap().apply {
            putString("callId", callId)
            putString("candidate", candidate)
            // A null sdpMid arrives in JS as null, while a null sdpMLineIndex leaves the key out
            // entirely.
            putString("sdpMid", sdpMid)
            if (sdpMLineIndex != null) putInt("sdpMLineIndex", sdpMLineIndex)
        })

    override fun onNeedEncryptedHold(callId: String, onHold: Boolean, disabledVideo: Boolean) =
        sendEvent("CallBridge:needEncryptedHold", Arguments.createMap().apply {
            putString("callId", callId)
            putBoolean("onHold", onHold)
            putBoolean("disabledVideo", disabledVideo)
        })

    override fun onNeedEncryptedMute(callId: String, muted: Boolean) =
        sendEvent("CallBridge:needEncryptedMute", Arguments.createMap().apply {
            putString("callId", callId)
            putBoolean("muted", muted)
        })

    override fun onCallStateChanged(callId: String, state: String) {
        sendEvent("CallBridge:stateChanged", Arguments.createMap().apply {
            putString("callId", callId)
            putString("state", state)
        })
    }

    override fun onInboundAudioStats(
        callId: String, packetsReceived: Long, packetsLost: Long,
        jitterMs: Double, concealedSamples: Long, silentConcealedSamples: Long,
        totalSamplesReceived: Long, audioLevel: Double, bytesReceived: Long
    ) {
        sendEvent("CallBridge:inboundAudioStats", Arguments.createMap().apply {
            putString("callId", callId)
            // Counters are widened from Long to double for the same reason as the timestamps in
            // getCallState.
            putDouble("packetsReceived", packetsReceived.toDouble())
            putDouble("packetsLost", packetsLost.toDouble())
            putDouble("jitterMs", jitterMs)
            putDouble("concealedSamples", concealedSamples.toDouble())
            putDouble("silentConcealedSamples", silentConcealedSamples.toDouble())
            putDouble("totalSamplesReceived", totalSamplesReceived.toDouble())
            putDouble("audioLevel", audioLevel)
            putDouble("bytesReceived", bytesReceived.toDouble())
        })
    }

    override fun onCallDiagnostic(tag: String, line: String) {
        sendEvent("CallBridge:diagnostic", Arguments.createMap().apply {
            putString("tag", tag)
            putString("line", line)
        })
    }

    /**
     * Re-attach as the signaling bridge when the running service holds a different one.
     */
    fun ensureBridge() {
        // Returns early when there is no service, or when the service already holds this module,
        // so repeated calls are cheap and only replace a different bridge.
        val svc = CallService.instance ?: return
        if (svc.getSignalingBridge() == this) return
        svc.setSignalingBridge(this)
    }

    private fun sendEvent(name: String, params: WritableMap) {
        // Events raised while the JS instance is not active are discarded, not queued.
        if (reactContext.hasActiveReactInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(name, params)
        }
    }

    /**
     * `callId` from JS is used for logging only. Diverging values are logged, then
     * the command is applied to the one live `CallService` instance.
     */
    private fun warnIfCallIdMismatch(method: String, jsCallId: String) {
        // An empty JS callId, or no live call in the service, skips the comparison entirely.
        if (jsCallId.isEmpty()) return
        val serviceCallId = CallService.instance?.callInfo?.callId ?: return
        if (serviceCallId != jsCallId) {
            // Only the first 8 characters of each id are logged; for example, "abcdef123456" is
            // logged as "abcdef12".
            Log.w(
                NAME,
                "$method: callId mismatch — js=${jsCallId.take(8)} service=${serviceCallId.take(8)}; applying to the service's call"
            )
        }
    }

    @ReactMethod fun acceptCall(callId: String) {
        // The bridge is re-attached before accepting, so the service holds this module while it
        // processes the accept.
        ensureBridge(); warnIfCallIdMismatch("acceptCall", callId)
        CallService.instance?.acceptCall()
    }
    @ReactMethod fun hangup(callId: String, reason: String) {
        // Unlike acceptCall, hangup does not re-attach the bridge first.
        warnIfCallIdMismatch("hangup($reason)", callId)
        CallService.instance?.hangup(reason)
    }
    @ReactMethod fun switchCamera() {
        CallService.instance?.switchCamera()
    }
    @ReactMethod fun setCameraOn(on: Boolean) {
        CallService.instance?.setCameraOn(on)
    }
    @ReactMethod fun updatePeerPhoto(photoUrl: String) {
        CallService.instance?.updatePeerPhoto(photoUrl)
    }
}
