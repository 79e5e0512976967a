package com.renravo.call

import android.app.Service
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.y_2
import com.renravo.CallNotificationHelper
import compat.ForegroundServiceCompat
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Started as a foreground service so the call keeps running while no screen of the app is shown;
 * the foreground types are raised later, at most once, through upgradeForegroundServiceTypes.
 */
class CallService : Service() {

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var remoteDescSet = false
    /**
     * ICE candidates that arrive before the remote description is applied are held here. The
     * copy-on-write list lets candidates be added from other threads while the list is being
     * walked.
     */
    private val pendingRemoteCandidates = java.util.concurrent.CopyOnWriteArrayList<IceCandidate>()
    private var eglBase: EglBase? = null
    private var pendingAccept = false
    private var callInfo: CallInfo? = null
    private var listener: CallServiceListener? = null

    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var signalingBridge: SignalingBridge? = null
    /**
     * Bridge callbacks queued while signalingBridge is null. Entries are added under a lock on
     * this list.
     */
    private val pendingBridgeEvents = java.util.ArrayList<(SignalingBridge) -> Unit>()

    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var localVideoSource: VideoSource? = null
    private var localAudioSource: AudioSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var cameraRecreateCount = 0

    // Audio routing
    private var audioManager: AudioManager? = null
    private var audioDeviceCallback: AudioDeviceCallback? = null

    private var foregroundTypesUpgraded = false

    @Volatile
    private var cameraIsFront = true

    private val cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String?) {
            Logging.e("CallService", "Camera error: $errorDescription")
        }
        override fun onCameraDisconnected() {
            Logging.d("CallService", "Camera disconnected")
        }
        override fun onCameraFreezed(errorDescription: String?) {
            Logging.e("CallService", "Camera freezed: $errorDescription")
        }
        override fun onCameraOpening(cameraName: String?) {
            Logging.d("CallService", "Camera opening: $cameraName")
        }
        override fun onFirstFrameAvailable() {}
        override fun onCameraClosed() {}
    }

    private fun unregisterAudioDeviceCallback() {
        audioDeviceCallback?.let { cb ->
            audioManager?.unregisterAudioDeviceCallback(cb)
        }
        audioDeviceCallback = null
    }

    interface CallServiceListener {
        fun onAudioDevicesChanged(devices: List<String>, selectedDevice: String)
        fun onCallStateChanged(info: CallInfo)
        fun onCameraSwitched(isFront: Boolean)
        fun onError(message: String)
        fun onInterruptedChanged(interrupted: Boolean)
        fun onLocalVideoTrackReady(track: VideoTrack)
        fun onPeerHeldChanged(held: Boolean)
        fun onPeerMutedChanged(muted: Boolean)
        fun onQualityUpdate(sample: QualitySample)
        fun onReconnectingChanged(reconnecting: Boolean)
        fun onRemoteVideoTrackReady(track: VideoTrack)
    }

    enum class CallState {
        IDLE,
        INCOMING_RINGING,
        OUTGOING_RINGING,
        CONNECTING,
        IN_CALL,
        ENDED
    }

    interface SignalingBridge {
        fun onNeedEncryptedOffer(callId: String, sdp: String)
        fun onNeedEncryptedAnswer(callId: String, sdp: String)
        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String, sdpMLineIndex: Int?)
        fun onNeedEncryptedHangup(callId: String, reason: String)
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        fun onNeedEncryptedHold(callId: String, held: Boolean, byCallee: Boolean)
        fun onCallStateChanged(callId: String, state: String)
        fun onCallDiagnostic(callId: String, message: String)
        fun onInboundAudioStats(callId: String, packetsReceived: Long, packetsLost: Long, jitter: Double, bytesReceived: Long, framesDecoded: Long, totalDecodeTime: Long, audioLevel: Double, concealedSamples: Long)
    }

    /**
     * Does nothing when there is no current call. Entering IN_CALL sets answeredAt and connectedAt
     * only while they are still 0, so a repeated IN_CALL keeps the first timestamps.
     */
    private fun updateState(state: CallState) {
        val current = callInfo ?: return
        val info = when (state) {
            CallState.IN_CALL -> current.copy(
                state = state,
                answeredAt = if (current.answeredAt == 0L) System.currentTimeMillis() else current.answeredAt,
                connectedAt = if (current.connectedAt == 0L) System.currentTimeMillis() else current.connectedAt
            )
            else -> current.copy(state = state)
        }
        callInfo = info
        notifyStateChanged()
        if (state == CallState.IN_CALL) {
            withBridge { bridge -> bridge.onCallStateChanged(current.callId, "in_call") }
            // The peer is told about a mute that was set before the call connected.
            if (info.isMuted) {
                withBridge { bridge -> bridge.onNeedEncryptedMute(current.callId, true) }
            }
            startStatsPolling()
            // Runs on the main thread 500 ms later with whichever listener is set then, and is
            // skipped if none is set.
            handler.postDelayed({
                listener?.let { redeliverVideoTracks(it) }
            }, 500L)
        }
    }

    private fun upgradeForegroundServiceTypes() {
        // Runs at most once per service. A refused upgrade leaves the flag false, so a later call
        // can try again.
        if (foregroundTypesUpgraded) return
        val info = callInfo ?: return
        // Not attempted for an idle or ended call, or while the app has no visible window.
        if (info.state == CallState.ENDED || info.state == CallState.IDLE || !appHasVisibleWindow()) return
        val withCamera = info.mediaKind == "video"
        // Phone call + microphone, plus camera for video calls.
        val types = if (withCamera) 196 else 132
        try {
            ForegroundServiceCompat.startForeground(this, buildForegroundNotification(), types)
            foregroundTypesUpgraded = true
            Log.w("CS_CAMERA", "foreground types upgraded: mic + camera=$withCamera")
        } catch (e: Exception) {
            y_2.s("foreground type upgrade refused: ", e.message, "CS_CAMERA")
        }
    }

    /**
     * Run a bridge callback on the main thread. While the bridge is null the
     * callback is queued.
     */
    private fun withBridge(block: (SignalingBridge) -> Unit) {
        // Bridge callbacks always run on the main thread. Calls from other threads are posted, and
        // the bridge is read again when the post runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val b = signalingBridge
            if (b != null) {
                block(b)
            } else {
                Log.w("CallService", "Bridge null (main), queueing event (${pendingBridgeEvents.size + 1} pending)")
                synchronized(pendingBridgeEvents) { pendingBridgeEvents.add(block) }
            }
        } else {
            handler.post { deliverToBridge(block) }
        }
    }

    /**
     * Main thread only. Delivers to the bridge, or queues the callback while the
     * bridge is null.
     */
    private fun deliverToBridge(block: (SignalingBridge) -> Unit) {
        val b = signalingBridge
        if (b != null) {
            block(b)
        } else {
            Log.w("CallService", "Bridge null (bg), queueing event (${pendingBridgeEvents.size + 1} pending)")
            synchronized(pendingBridgeEvents) { pendingBridgeEvents.add(block) }
        }
    }

    fun acceptCall() {
        val info = callInfo ?: return
        Logging.d("CS_VIDEO", "acceptCall: state=${info.state} mediaKind=${info.mediaKind} callId=${info.callId.take(8)} pendingAccept=$pendingAccept")
        // Accepted only while ringing, or when an earlier accept was queued before the offer
        // arrived and the state is already CONNECTING.
        if (info.state != CallState.INCOMING_RINGING && !(info.state == CallState.CONNECTING && pendingAccept)) {
            return
        }

        // The offer has not been applied yet, so the accept is recorded and the UI moves to
        // CONNECTING. A later call with pendingAccept set passes the guard above and finishes the
        // setup.
        if (peerConnection == null) {
            Log.d("CallService", "Accept queued — waiting for offer SDP")
            pendingAccept = true
            stopRingtone()
            CallNotificationHelper.markCallHandled(info.callId)
            callInfo = info.copy(state = CallState.CONNECTING)
            notifyStateChanged()
            armConnectTimeout()
            return
        }
        pendingAccept = false

        stopRingtone()
        CallNotificationHelper.markCallHandled(info.callId)
        callInfo = info.copy(state = CallState.CONNECTING)
        notifyStateChanged()
        armConnectTimeout()

        requestAudioFocus(info.mediaKind == "video")
        upgradeForegroundServiceTypes()

        // If either of these is missing, the call stays in CONNECTING with the connect timeout
        // armed.
        val factory = peerConnectionFactory ?: return
        val pc = peerConnection ?: return

        // Re-attach local audio, preferring the existing audio transceiver's sender over addTrack.
        releaseLocalAudio()
        localAudioSource = factory.createAudioSource(MediaConstraints())
        localAudioTrack = factory.createAudioTrack("audio0", localAudioSource)
        localAudioTrack?.setEnabled(true)

        var audioAttachedToTransceiver = false
        for (transceiver in pc.transceivers) {
            // The mid is used only for logging. It falls back to the media type name, then to "".
            val mid = transceiver.mid ?: transceiver.mediaType?.name?.lowercase() ?: ""
            if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                // Passing false means the sender does not take ownership of the track, so this
                // service still releases it.
                transceiver.sender.setTrack(localAudioTrack, false)
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                audioAttachedToTransceiver = true
                Log.d("CallService", "acceptCall: attached audio to existing transceiver mid=$mid")
                break
            }
        }
        if (!audioAttachedToTransceiver) {
            Log.w("CallService", "acceptCall: no existing audio transceiver, using addTrack fallback")
            // Used when the remote offer has no audio transceiver.
            pc.addTrack(localAudioTrack, listOf("stream0"))
        }

        // Video calls restart the front camera capture and attach the local video track.
        if (info.mediaKind == "video") {
            Log.w("CS_VIDEO", "acceptCall: video setup — localVideoTrack=${localVideoTrack != null} videoCapturer=${videoCapturer != null}")

            // stopCapture can throw. The error is ignored so the capturer and its helper are still
            // disposed and built again on every accept.
            try { videoCapturer?.stopCapture() } catch (_: Exception) {}
            videoCapturer?.dispose()
            videoCapturer = null
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null

            // Rebuild the video source and track unless both are present.
            if (localVideoSource == null || localVideoTrack == null) {
                localVideoSource?.dispose()
                localVideoSource = null
                localVideoTrack = null
                localVideoSource = factory.createVideoSource(false)
                localVideoTrack = factory.createVideoTrack("video0", localVideoSource)
                localVideoTrack?.setEnabled(true)
                Log.w("CS_VIDEO", "acceptCall: created fresh video source + track")
            }

            // eglBase must be set before a video call is accepted, or this throws.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
            val enumerator = Camera2Enumerator(this)
            // The first front-facing camera is used. With none, no capture starts, but the track
            // is still attached below.
            val frontCamera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            y_2.s("acceptCall: frontCamera=", frontCamera, "CS_VIDEO")
            if (frontCamera != null) {
                videoCapturer = enumerator.createCapturer(frontCamera, cameraEventsHandler)
                cameraIsFront = true
                videoCapturer?.initialize(surfaceTextureHelper, applicationContext, localVideoSource!!.capturerObserver)
                videoCapturer?.startCapture(1280, 720, 30)
                Log.w("CS_VIDEO", "acceptCall: fresh camera capture started")
                // A fresh capture resets the count used by the camera verification.
                cameraRecreateCount = 0
                scheduleCameraVerification()
            }

            var videoAttached = false
            for (transceiver in pc.transceivers) {
                if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    transceiver.sender.setTrack(localVideoTrack, false)
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    videoAttached = true
                    Logging.d("CS_VIDEO", "acceptCall: attached video to existing transceiver")
                    break
                }
            }
            if (!videoAttached) {
                Logging.d("CS_VIDEO", "acceptCall: no video transceiver, using addTrack")
                pc.addTrack(localVideoTrack, listOf("stream0"))
            }

            // Posted so the listener is called on the main thread.
            handler.post { localVideoTrack?.let { listener?.onLocalVideoTrackReady(it) } }
        }

        // Any transceiver still RECV_ONLY or INACTIVE is promoted so that the answer sends media
        // in both directions.
        peerConnection?.transceivers?.forEach { t ->
            if (t.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY ||
                t.direction == RtpTransceiver.RtpTransceiverDirection.INACTIVE
            ) {
                t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            }
        }

        val pc2 = peerConnection ?: return
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        // Audio calls ask not to receive video.
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (info.mediaKind == "video") "true" else "false"))

        pc2.createAnswer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                sessionDescription?.let {
                    pc2.setLocalDescription(object : SdpObserverAdapter() {
                        override fun onSetSuccess() {}
                        override fun onSetFailure(error: String?) {
                            Log.e("CallService", "Failed to set local description: $error")
                        }
                    }, it)

                    // Called from the SDP observer thread. withBridge moves the send to the main
                    // thread or queues it.
                    withBridge { bridge ->
                        bridge.onNeedEncryptedAnswer(info.callId, it.description)
                    }
                }
            }
            override fun onCreateFailure(error: String?) {
                Log.e("CallService", "Failed to create answer: $error")
            }
        }, constraints)
    }

    fun deliverAnswerSdp(callId: String, sdp: String) {
        // Answers for another call, or with no current call, are ignored.
        if (callInfo?.callId != callId) return
        val pc = peerConnection ?: return

        val answerSdp = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        pc.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                // The flag is set before the buffer is drained, so candidates that arrive after
                // this point go straight to the peer connection.
                remoteDescSet = true
                for (candidate in pendingRemoteCandidates) {
                    pc.addIceCandidate(candidate)
                }
                pendingRemoteCandidates.clear()
                stopRingback("answered")
                updateState(CallState.CONNECTING)
                armConnectTimeout()
            }
            override fun onSetFailure(error: String?) {
                y_2.s("setRemoteDescription(answer) failed: ", error, "CallService")
            }
        }, answerSdp)
    }

    fun deliverIceCandidate(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {
        if (callInfo?.callId != callId) return

        // A missing sdpMid becomes "" and a missing line index becomes 0.
        val ice = IceCandidate(sdpMid ?: "", sdpMLineIndex ?: 0, candidate)
        if (!remoteDescSet) {
            pendingRemoteCandidates.add(ice)
        } else {
            peerConnection?.addIceCandidate(ice)
        }
    }
}
