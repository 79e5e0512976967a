package com.renravo.call

import android.app.Service
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.util.Log

import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoTrack

class CallService : Service() {

    interface CallServiceListener {
        fun onCallStateChanged(info: CallInfo)
        fun onLocalVideoTrackReady(track: VideoTrack)
        fun onRemoteVideoTrackReady(track: VideoTrack)
        fun onError(message: String)
        fun onCameraSwitched(isFront: Boolean)
        fun onQualityUpdate(sample: QualitySample)
        fun onInterruptedChanged(interrupted: Boolean)
        fun onPeerHeldChanged(held: Boolean)
        fun onPeerMutedChanged(muted: Boolean)
        fun onReconnectingChanged(reconnecting: Boolean)
        fun onAudioDevicesChanged(devices: List<String>, selected: String?)
    }

    interface SignalingBridge {
        fun onNeedEncryptedOffer(callId: String, sdp: String)
        fun onNeedEncryptedAnswer(callId: String, sdp: String)
        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?)
        fun onNeedEncryptedHangup(callId: String, reason: String)
        fun onNeedEncryptedHold(callId: String, held: Boolean, force: Boolean)
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        fun onCallStateChanged(callId: String, state: String)
        fun onCallDiagnostic(callId: String, message: String)
        fun onInboundAudioStats(
            callId: String,
            packetsReceived: Long,
            packetsLost: Long,
            totalAudioEnergy: Double,
            packetsDiscarded: Long,
            concealedSamples: Long,
            concealmentEvents: Long,
            totalSamplesDuration: Double,
            totalSamplesReceived: Long,
        )
    }

    enum class CallState {
        IDLE,
        INCOMING_RINGING,
        OUTGOING_RINGING,
        CONNECTING,
        IN_CALL,
        ENDED,
    }

    private var callInfo: CallInfo? = null
    private var listener: CallServiceListener? = null
    private var localAudioTrack: AudioTrack? = null
    private var mutedByInterruption = false
    @Volatile
    private var peerHeld = false
    @Volatile
    private var peerMuted = false
    @Volatile
    private var signalingBridge: SignalingBridge? = null
    private var videoCapturer: CameraVideoCapturer? = null
    @Volatile
    private var cameraIsFront = true
    private val handler = Handler(Looper.getMainLooper())

    /** Toggle microphone. */
    fun setMicMuted(muted: Boolean, userInitiated: Boolean) {
        // A mute or unmute from the user clears the interruption flag, so that state counts as the
        // user's own choice.
        if (userInitiated) mutedByInterruption = false
        // Compared before callInfo is replaced. With no call, null never equals muted, so changed
        // is true, but no mute message goes out because there is no callId.
        val changed = callInfo?.isMuted != muted
        // The track is switched even when there is no callInfo.
        localAudioTrack?.setEnabled(!muted)
        callInfo = callInfo?.copy(isMuted = muted)
        notifyStateChanged()
        if (changed) {
            // Tell the peer so it can show the mute indicator. Only sent when the
            // state actually changed.
            callInfo?.callId?.let { cid -> withBridge { b -> b.onNeedEncryptedMute(cid, muted) } }
        }
    }

    /**
     * React to the peer putting the call on hold or resuming it. The listener
     * is notified on the main thread via [handler].
     */
    fun setPeerHeld(held: Boolean) {
        // Repeats of the current state return here, so the listener and log fire only on a real
        // change.
        if (peerHeld == held) return
        peerHeld = held
        // Only the first 8 characters of the call id are logged.
        Log.w("CallService", "peerHeld=$held callId=${callInfo?.callId?.take(8)}")
        notifyStateChanged()
        // Posted so the listener runs on the main thread. The listener is read when the post runs,
        // not when it was queued.
        handler.post {
            listener?.onPeerHeldChanged(held)
        }
    }

    /**
     * React to the peer muting/unmuting their microphone, forwarded to the UI
     * so it can show/hide the "muted" indicator. Posted to the main thread like
     * [setPeerHeld].
     */
    fun setPeerMuted(muted: Boolean) {
        if (peerMuted == muted) return
        peerMuted = muted
        Log.w("CallService", "peerMuted=$muted callId=${callInfo?.callId?.take(8)}")
        notifyStateChanged()
        handler.post {
            listener?.onPeerMutedChanged(muted)
        }
    }

    fun setSignalingBridge(bridge: SignalingBridge?) {
        signalingBridge = bridge
        // Queued events are flushed only when a bridge is attached. Passing null detaches it and
        // flushes nothing.
        if (bridge != null) flushPendingBridgeEvents()
    }

    fun setSpeakerOn(on: Boolean) {
        // Counted as a user choice, with SPEAKER or EARPIECE as the device.
        setAudioDevice(if (on) "SPEAKER" else "EARPIECE", true)
    }

    /** Front/back camera flip. */
    fun switchCamera() {
        videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(frontCamera: Boolean) {
                // cameraIsFront is @Volatile because this callback writes it while other threads
                // may read it.
                cameraIsFront = frontCamera
                getListener()?.onCameraSwitched(frontCamera)
            }
            override fun onCameraSwitchError(error: String?) {
                Log.e("CS_VIDEO", "switchCamera failed: $error")
            }
        })
    }

    fun updatePeerPhoto(photoUrl: String) {
        val info = callInfo ?: return

        // An empty URL or the URL already stored returns early, so the listener is notified only
        // on a change. Unlike the peer updates, it is called on the caller's thread.
        if (photoUrl.isEmpty()) {
            return
        }
        if (photoUrl == info.avatarUrl) {
            return
        }

        callInfo = info.copy(avatarUrl = photoUrl)

        listener?.onCallStateChanged(callInfo!!)
    }

    data class CallInfo(
        val callId: String,
        val callerName: String,
        val mediaKind: String,
        val conversationId: String,
        val peerUserId: String,
        val state: CallState,
        val startedAt: Long,
        val answeredAt: Long = 0L,
        val connectedAt: Long = 0L,
        val isMuted: Boolean = false,
        val isSpeakerOn: Boolean = false,
        val isCameraOn: Boolean = true,
        val avatarUrl: String = ""
    )

    data class QualitySample(
        val roundTripMs: Int,
        val packetLossPct: Double,
        val bitrateKbps: Int,
        val level: String,
    )

    inner class LocalBinder : Binder() {
        val service: CallService get() = this@CallService
    }

    companion object {
        data class PendingOfferData(
            val callId: String,
            val sdp: String,
            val iceServersJson: String,
        )
        @Volatile
        var instance: CallService? = null
            private set

        @Volatile
        var pendingOffer: PendingOfferData? = null
    }
}
