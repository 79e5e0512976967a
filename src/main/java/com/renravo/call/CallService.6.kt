package com.renravo.call

import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.renravo.CallNotificationHelper
import foreground.ForegroundStarter
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CallService : Service() {

    // ── Call state ────────────────────────────────────────────────────────────

    enum class CallState {
        IDLE,
        INCOMING_RINGING,
        OUTGOING_RINGING,
        CONNECTING,
        IN_CALL,
        ENDED,
    }

    // ── Callback interfaces ───────────────────────────────────────────────────

    interface SignalingBridge {
        fun onNeedEncryptedAnswer(callId: String, sdp: String)
        fun onNeedEncryptedOffer(callId: String, sdp: String)
        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String, sdpMLineIndex: Int?)
        fun onNeedEncryptedHangup(callId: String, reason: String)
        fun onNeedEncryptedHold(callId: String, held: Boolean, videoOff: Boolean)
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        fun onCallStateChanged(callId: String, state: String)
        fun onCallDiagnostic(tag: String, message: String)
        fun onInboundAudioStats(
            callId: String,
            packetsReceived: Long,
            packetsLost: Long,
            jitter: Double,
            bytesReceived: Long,
            concealedSamples: Long,
            totalSamples: Long,
            audioLevel: Double,
            roundTripMs: Long,
        )
    }

    interface CallServiceListener {
        fun onCallStateChanged(info: CallInfo)
        fun onLocalVideoTrackReady(track: VideoTrack)
        fun onRemoteVideoTrackReady(track: VideoTrack)
        fun onQualityUpdate(sample: QualitySample)
        fun onAudioDevicesChanged(devices: List<String>, selected: String)
        fun onError(message: String)
        fun onInterruptedChanged(interrupted: Boolean)
        fun onReconnectingChanged(reconnecting: Boolean)
        fun onCameraSwitched(front: Boolean)
        fun onPeerHeldChanged(held: Boolean)
        fun onPeerMutedChanged(muted: Boolean)
    }

    // ── Fields ────────────────────────────────────────────────────────────────

    val handler = Handler(Looper.getMainLooper())

    @Volatile var signalingBridge: SignalingBridge? = null
    private var listener: CallServiceListener? = null

    var callInfo: CallInfo? = null

    // ── WebRTC core objects ───────────────────────────────────────────────────
    var peerConnection: PeerConnection? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var eglBase: EglBase? = null

    // Camera capturer restarts; reset to 0 when a new capture starts.
    private var cameraRecreateCount = 0
    var localVideoTrack: VideoTrack? = null
    var remoteVideoTrack: VideoTrack? = null
    private var localVideoSource: VideoSource? = null
    @Volatile private var cameraIsFront: Boolean = true
    private val cameraEventsHandler: CameraVideoCapturer.CameraEventsHandler

    // Ringtone / audio
    private var ringtone: Ringtone? = null
    private var ringbackTrack: android.media.AudioTrack? = null
    // Ringback diagnostics.
    private var ringbackStartedAt: Long = 0L
    private var ringbackSamples: Int = 0
    private var vibrator: Vibrator? = null
    private val ringbackSampleRunnable: Runnable
    private val redrainRunnable: Runnable

    // Stats polling
    private val rttSamples = mutableListOf<Int>()
    private var prevBytesSent: Long = 0L
    private var prevBytesTimestamp: Double = 0.0
    private val statsRunnable: Runnable

    private var disconnectTimerStarted = false

    private var foregroundTypesUpgraded: Boolean = false

    // Call interruption state
    @Volatile private var interrupted = false
    private var mutedByInterruption = false
    private var videoDisabledByInterruption = false


    @Volatile private var reconnecting = false

    @Volatile private var peerHeld = false
    @Volatile private var peerMuted = false

    // Most recent start id, used to stop the service after teardown.
    private var latestStartId: Int = 0

    // MARK: - Call interruption

    /**
     * Apply (or clear) a call interruption: mutes the mic and turns the
     * camera off when the interruption STARTS, and restores them when it
     * ENDS only if the interruption was what changed them — a mute or
     * camera-off the user set before the interruption is never undone.
     *
     * The peer is sent a hold signal. Does nothing if the state is unchanged.
     */
    private fun setInterrupted(value: Boolean) {
        // Repeated calls with the same value send no second hold signal.
        if (interrupted == value) return
        interrupted = value
        val hadMuted = callInfo?.isMuted
        Log.w("CallService", "audio interrupted=$value muted=$hadMuted byUs=$mutedByInterruption callId=${callInfo?.callId?.take(8)}")

        var didMuteChange = false
        if (value) {
            // Only mute if the user wasn't already muted.
            if (callInfo?.isMuted != true) {
                mutedByInterruption = true
                setMicMuted(true, false)
                didMuteChange = true
            }
        } else if (mutedByInterruption) {
            mutedByInterruption = false
            setMicMuted(false, false)
            didMuteChange = true
        }

        var didVideoChange = false
        if (value) {
            // Only drop video on a VIDEO call where the camera was on.
            if (callInfo?.mediaKind == "video" && callInfo?.isCameraOn == true) {
                videoDisabledByInterruption = true
                setCameraOn(false, false)
                didVideoChange = true
            }
        } else if (videoDisabledByInterruption) {
            videoDisabledByInterruption = false
            setCameraOn(true, false)
            didVideoChange = true
        }

        // setMicMuted/setCameraOn notify state themselves when they ran.
        if (!didMuteChange && !didVideoChange) notifyStateChanged()

        handler.post { listener?.onInterruptedChanged(value) }

        val callId = callInfo?.callId
        if (callId != null) {
            // videoOff is true only when this interruption turned the camera off or back on. A
            // camera the user had already turned off sends false.
            withBridge { it.onNeedEncryptedHold(callId, value, didVideoChange) }
        }
    }

    private fun setReconnecting(value: Boolean) {
        if (reconnecting == value) return
        reconnecting = value
        Log.w("CallService", "reconnecting=$value callId=${callInfo?.callId?.take(8)}")
        handler.post { listener?.onReconnectingChanged(value) }
    }

    // MARK: - Camera

    private fun startCameraPreview() {
        // Returns while a capturer exists, so repeated calls do not create a second source or
        // track.
        if (videoCapturer != null) return
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            Log.d("CallService", "startCameraPreview: no camera permission, skipping")
            return
        }
        val factory = peerConnectionFactory ?: return
        val egl = eglBase ?: return
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)
        localVideoSource = factory.createVideoSource(false)
        localVideoTrack = factory.createVideoTrack("video0", localVideoSource)
        localVideoTrack?.setEnabled(true)

        val enumerator = Camera2Enumerator(this)
        val frontCamera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
        // With no front camera the track is still created and reported, but no capturer feeds it.
        if (frontCamera != null) {
            videoCapturer = enumerator.createCapturer(frontCamera, cameraEventsHandler)
            cameraIsFront = true
            videoCapturer?.initialize(surfaceTextureHelper, applicationContext, localVideoSource!!.capturerObserver)
            // Requests 1280x720 at 30 fps.
            videoCapturer?.startCapture(1280, 720, 30)
            cameraRecreateCount = 0
            scheduleCameraVerification()
        }
        // Reads the field when the post runs, so nothing is reported if teardown cleared it first.
        handler.post {
            val track = localVideoTrack
            if (track != null) {
                listener?.onLocalVideoTrackReady(track)
            }
        }
    }

    // --- Foreground service ---

    private fun startForegroundForCall(mediaKind: String) {
        // Cleared so foreground service types are upgraded again for the new call.
        foregroundTypesUpgraded = false
        ForegroundStarter.start(this, buildForegroundNotification())
    }

    private fun startRedrainPoking() {
        // Removing before posting keeps at most one redrain pending.
        handler.removeCallbacks(redrainRunnable)
        handler.postDelayed(redrainRunnable, 1000L)
    }

    // MARK: - Ringback / ringtone

    // Looping 8 kHz mono 16-bit ringback tone played from one static AudioTrack.
    private fun startRingback() {
        try {
            val pcm = buildRingbackPcm()
            // Static mode needs the whole clip in the buffer at 2 bytes per 16-bit sample. A 1 s
            // clip of 8000 samples takes 16000 bytes.
            val track = android.media.AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(8000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            track.write(pcm, 0, pcm.size)
            // Loop points are in frames and are set after the data is written. A count of -1 loops
            // until stopRingback calls stop.
            track.setLoopPoints(0, pcm.size, -1)
            track.play()
            ringbackTrack = track
            ringbackStartedAt = System.currentTimeMillis()
            ringbackSamples = 0
            emitCallDiagnostic("ringback", "ringback start state=${track.playState} ${audioEnvironment()}")
            handler.postDelayed(ringbackSampleRunnable, 2000L)
        } catch (e: Exception) {
            Log.w("CallService", "startRingback failed: ${e.message}")
            ringbackTrack = null
            emitCallDiagnostic("ringback", "ringback start FAILED: ${e.message}")
        }
    }

    private fun startRingtone() {
        try {
            val tone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            if (tone != null) {
                tone.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Looping needs API 28. On older devices the ringtone plays once while vibration
                // keeps repeating.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    tone.isLooping = true
                }
                tone.play()
            }
            // Stored even when null, so stopRingtone always sees the current tone.
            ringtone = tone
        } catch (e: Exception) {
            Log.w("CallService", "startRingtone failed: ${e.message}")
        }
        try {
            val defaultVibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            vibrator = defaultVibrator
            // No initial delay, 800 ms on, 600 ms off. Repeat index 0 restarts the 1.4 s cycle
            // until cancel().
            val pattern = longArrayOf(0L, 800L, 600L)
            defaultVibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } catch (e: Exception) {
            Log.w("CallService", "startVibration failed: ${e.message}")
        }
    }

    private fun stopRingback(reason: String) {
        handler.removeCallbacks(ringbackSampleRunnable)
        val track = ringbackTrack ?: return
        // Cleared before stopping so a second stop finds nothing and does not release the track
        // twice.
        ringbackTrack = null
        emitCallDiagnostic(
            "ringback",
            "ringback stop reason=$reason afterMs=${System.currentTimeMillis() - ringbackStartedAt}",
        )
        try {
            track.stop()
            track.release()
        } catch (e: Exception) {
            Log.w("CallService", "stopRingback failed: ${e.message}")
        }
    }

    private fun stopRingtone() {
        // Stop failures are ignored; both fields are cleared regardless so a later start begins
        // fresh.
        try {
            ringtone?.stop()
        } catch (e: Exception) {
        }
        ringtone = null
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
        }
        vibrator = null
    }

    // MARK: - Quality Monitoring

    private fun startStatsPolling() {
        // Resets the byte and time baseline so the first sample of a new poll does not diff
        // against the previous call.
        prevBytesSent = 0L
        prevBytesTimestamp = 0.0
        rttSamples.clear()
        handler.postDelayed(statsRunnable, 1000L)
    }

    private fun stopStatsPolling() {
        handler.removeCallbacks(statsRunnable)
    }

    // MARK: - Teardown

    private fun teardownInternal(reason: String, emitHangup: Boolean, markHandled: Boolean) {
        val info = callInfo ?: return
        // Makes teardown run once. State is set to ENDED below, so a second call with any reason
        // returns here.
        if (info.state == CallState.ENDED || info.state == CallState.IDLE) return
        // The pending offer lives in the companion, so it outlives this instance and must be
        // cleared here.
        pendingOffer = null
        stopRingtone()
        stopRingback("teardown:$reason")

        // Reasons for which an unanswered incoming call is not reported as missed.
        if (info.state == CallState.INCOMING_RINGING &&
            reason !in setOf(
                "callee_declined",
                "answered_elsewhere",
                "network_failure",
                "missed",
                "superseded",
                "busy",
                "callee_busy",
            )
        ) {
            // The conversation id falls back to the call id when it is empty, so the notification
            // always has a non-empty key.
            CallNotificationHelper.showMissedCall(
                this,
                mapOf(
                    "call_id" to info.callId,
                    "caller_name" to info.callerName,
                    "kind" to info.mediaKind,
                    "conversation_id" to info.conversationId.ifEmpty { info.callId },
                ),
            )
        }
        if (markHandled) {
            CallNotificationHelper.markCallHandled(info.callId)
        }

        Log.w(
            "CallService",
            "hangup: reason=$reason callId=${info.callId} emitHangup=$emitHangup bridgeNull=${signalingBridge == null}",
        )
        val callerFrames = Thread.currentThread().stackTrace.take(8)
        Log.w(
            "CallService",
            "hangup caller stack: " + callerFrames.joinToString(" <- ") {
                "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
            },
        )

        if (emitHangup) {
            withBridge { it.onNeedEncryptedHangup(info.callId, reason) }
        }
        // Only a decline of a still-ringing incoming call is also ended through the API. Every
        // other reason relies on the signaled hangup alone.
        if (emitHangup && reason == "callee_declined" && info.state == CallState.INCOMING_RINGING) {
            endCallViaApi(info.callId, reason)
        }
        withBridge { it.onCallStateChanged(info.callId, "ended") }

        // Flags are reset directly rather than through the setters. This way no hold signal or
        // listener callback fires for a call that is ending.
        reconnecting = false
        interrupted = false
        mutedByInterruption = false
        videoDisabledByInterruption = false
        peerHeld = false
        peerMuted = false
        disconnectTimerStarted = false

        // ENDED is published before the WebRTC objects are disposed, so the listener sees the end
        // even if disposal throws.
        val ended = info.copy(state = CallState.ENDED)
        callInfo = ended
        listener?.onCallStateChanged(ended)

        stopStatsPolling()
        // Drops every pending main-thread runnable, including the redrain, ringback sample and
        // stats loops. It must run before the delayed stop below is posted, or that stop would be
        // dropped too.
        handler.removeCallbacksAndMessages(null)
        peerConnection?.dispose()
        peerConnection = null
        // Capture is stopped before the capturer and its source are disposed.
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null
        localVideoSource?.dispose()
        localVideoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        releaseLocalAudio()
        localVideoTrack = null
        remoteVideoTrack = null
        releaseAudioFocus()
        CallActivity.setCallEnded()

        // Captured now because a start arriving during the delay changes latestStartId.
        // stopSelf(startId) then leaves the newer start running.
        val startId = latestStartId
        // Posted after the handler was cleared above, so this delayed stop survives. The 500 ms
        // delay lets the posted state updates run first.
        handler.postDelayed({
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }, 500L)
    }

    companion object {
        @Volatile
        private var pendingOffer: PendingOfferData? = null
    }
}
