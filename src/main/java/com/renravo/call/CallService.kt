package com.renravo.call

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.util.Log

import com.renravo.ChatAuthPrefs
import java.util.concurrent.CopyOnWriteArrayList

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Service that owns the active call: WebRTC media, audio routing and ringing.
 */
class CallService : Service() {

    /** What state the call is in. UI binds to [CallServiceListener.onCallStateChanged]. */
    enum class CallState { IDLE, INCOMING_RINGING, OUTGOING_RINGING, CONNECTING, IN_CALL, ENDED }

    interface CallServiceListener {
        fun onCallStateChanged(info: CallInfo)

        /** Fired once the local video track is ready to be rendered. */
        fun onLocalVideoTrackReady(track: VideoTrack)

        /** Fired once the remote video track is ready. */
        fun onRemoteVideoTrackReady(track: VideoTrack)

        fun onQualityUpdate(sample: QualitySample)

        fun onError(message: String)

        fun onAudioDevicesChanged(devices: List<String>, active: String)

        fun onReconnectingChanged(active: Boolean)

        /** `front`=true means the front camera is now active. */
        fun onCameraSwitched(front: Boolean)

        fun onInterruptedChanged(interrupted: Boolean)

        fun onPeerMutedChanged(muted: Boolean)

        fun onPeerHeldChanged(held: Boolean)
    }

    inner class LocalBinder : Binder() {
        fun getService(): CallService = this@CallService
    }

    interface SignalingBridge {
        fun onNeedEncryptedOffer(callId: String, sdp: String)

        fun onNeedEncryptedAnswer(callId: String, sdp: String)

        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?)

        fun onNeedEncryptedHangup(callId: String, reason: String)

        fun onNeedEncryptedMute(callId: String, muted: Boolean)

        fun onNeedEncryptedHold(callId: String, held: Boolean, sendToPeer: Boolean)

        fun onCallDiagnostic(tag: String, message: String)

        fun onCallStateChanged(callId: String, state: String)

        fun onInboundAudioStats(
            callId: String,
            packetsReceived: Long,
            packetsLost: Long,
            jitter: Double,
            bytesReceived: Long,
            concealedSamples: Long,
            totalSamplesReceived: Long,
            audioLevel: Double,
            timestampMs: Long
        )
    }

    private val binder = LocalBinder()
    /**
     * Read from WebRTC callback threads as well as the main thread.
     */
    @Volatile
    private var signalingBridge: SignalingBridge? = null

    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    internal var peerConnection: PeerConnection? = null
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var localVideoSource: VideoSource? = null
    internal var localVideoTrack: VideoTrack? = null
    internal var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    internal var remoteVideoTrack: VideoTrack? = null

    internal var remoteDescSet: Boolean = false

    internal var localDescSet: Boolean = false

    /** Remote ICE candidates held back until they can be applied. */
    internal val pendingRemoteCandidates = CopyOnWriteArrayList<IceCandidate>()

    internal var pendingAccept: Boolean = false

    private var iceRestartCount: Int = 0

    internal var iceCheckingStartedAt: Long = 0L
    internal var disconnectTimerStarted: Boolean = false

    private var listener: CallServiceListener? = null

    internal var callInfo: CallInfo? = null

    internal var cameraFirstFrameReceived: Boolean = false
    private var cameraRecreateCount: Int = 0

    @Volatile
    private var peerMuted: Boolean = false

    @Volatile
    private var peerHeld: Boolean = false

    @Volatile
    private var interrupted: Boolean = false
    private var mutedByInterruption: Boolean = false
    private var videoDisabledByInterruption: Boolean = false
    private var videoDisabledByBackground: Boolean = false
    private var activityWasBackgrounded: Boolean = false
    @Volatile
    private var cameraIsFront: Boolean = true
    @Volatile
    private var reconnecting: Boolean = false
    @Volatile
    private var callScreenVisible: Boolean = false

    /**
     * Camera errors, disconnects and freezes are only logged here; the only state change is the
     * first-frame flag.
     */
    private val cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String?) {
            Log.w("CallService", "camera error: $errorDescription")
        }

        override fun onCameraDisconnected() {
            Log.w("CallService", "camera disconnected")
        }

        override fun onCameraFreezed(errorDescription: String?) {
            Log.w("CallService", "camera frozen: $errorDescription")
        }

        override fun onCameraOpening(cameraName: String?) {
        }

        override fun onFirstFrameAvailable() {
            cameraFirstFrameReceived = true
        }

        override fun onCameraClosed() {
        }
    }

    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            Log.d("CallService", "ICE connection state: $state")
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        }

        override fun onIceCandidate(candidate: IceCandidate?) {
            // A null candidate or a missing call drops the local candidate; it is not queued for
            // later.
            val localCandidate = candidate ?: return
            val callId = callInfo?.callId ?: return
            signalingBridge?.onNeedEncryptedIce(callId, localCandidate.sdp, localCandidate.sdpMid, localCandidate.sdpMLineIndex)
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
        }

        override fun onAddStream(stream: MediaStream?) {
        }

        override fun onRemoveStream(stream: MediaStream?) {
        }

        override fun onDataChannel(channel: DataChannel?) {
        }

        override fun onRenegotiationNeeded() {
        }

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            // Only video tracks are handled; audio receivers return here.
            val track = receiver?.track() as? VideoTrack ?: return
            remoteVideoTrack = track
            // Posted to the main looper, so the listener runs on the main thread and never on the
            // peer connection callback thread.
            handler.post { listener?.onRemoteVideoTrackReady(track) }
        }
    }

    private var audioManager: AudioManager? = null
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeakerphone: Boolean = false

    private var audioFocusRequest: android.media.AudioFocusRequest? = null

    private val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val s = callInfo?.state
        if (s != CallState.IN_CALL && s != CallState.CONNECTING) {
            android.util.Log.w("CallService", "audio focus change=$focusChange ignored state=$s")
            return@OnAudioFocusChangeListener
        }
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> setInterrupted(false)
            // Transient loss counts as an interruption, like permanent loss. Other codes,
            // including loss that only asks for ducking, fall through to the log.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> setInterrupted(true)
            else -> android.util.Log.w("CallService", "audio focus change=$focusChange ignored")
        }
    }

    /**
     * True once the user has explicitly picked an audio device.
     */
    private var userSelectedDevice: Boolean = false

    /**
     * Starts with only the built-in routes; EARPIECE is the default active route until a device is
     * chosen.
     */
    private var availableAudioDevices: List<String> = listOf("EARPIECE", "SPEAKER")

    private var activeAudioDevice: String = "EARPIECE"

    private var audioDeviceCallback: AudioDeviceCallback? = null

    internal val handler: Handler = Handler(Looper.getMainLooper())

    private val rttSamples: MutableList<Int> = ArrayList()
    private var prevBytesSent: Long = 0L
    private var prevBytesTimestamp: Double = 0.0

    /** Bridge calls queued while no signaling bridge is attached. */
    private val pendingBridgeEvents: MutableList<(SignalingBridge) -> Unit> = ArrayList()

    private val captureWindowMs: Int = 2000
    private val captureSilentPeak: Double = 0.004
    private val captureMaxTransitionLines: Int = 12
    private val captureHealthLock = Any()
    private var capLastSilent: Boolean? = null
    private var capMaxPeak: Double = 0.0
    private var capMaxRms: Double = 0.0
    private var capSilentWindows: Int = 0
    private var capTransitionLines: Int = 0
    private var capWindowPeak: Int = 0
    private var capWindowSamples: Long = 0L
    private var capWindowSumSquares: Double = 0.0
    private var capWindows: Int = 0

    private val statsRunnable = object : Runnable {
        override fun run() {
            // Polling stops for good once peerConnection is null. Each live run reschedules itself
            // every STATS_INTERVAL_MS (1000 ms) and only logs the number of report entries.
            val pc = peerConnection ?: return
            pc.getStats { report -> Log.d("CallService", "stats: ${report.statsMap.size} entries") }
            handler.postDelayed(this, STATS_INTERVAL_MS)
        }
    }

    private var ringtone: Ringtone? = null

    private var vibrator: Vibrator? = null

    private var ringbackTrack: android.media.AudioTrack? = null
    private var ringbackSamples: Int = 0
    private var ringbackStartedAt: Long = 0L

    /** Logs ringback playback health a limited number of times while it plays. */
    private val ringbackSampleRunnable = object : Runnable {
        override fun run() {
            val track = ringbackTrack
            // Stops when the track is gone or after 15 samples. At 2000 ms apart, that covers
            // about 30 s of ringback.
            if (track == null || ringbackSamples >= RINGBACK_SAMPLE_MAX) return
            ringbackSamples++
            val elapsedMs = System.currentTimeMillis() - ringbackStartedAt
            // Stays -1 when reading the head position throws, so the log line is still emitted.
            var head = -1
            try {
                head = track.playbackHeadPosition
            } catch (_: Exception) {
            }
            emitCallDiagnostic(
                "ringback",
                "ringback alive afterMs=$elapsedMs state=${track.playState} head=$head ${audioEnvironment()}"
            )
            handler.postDelayed(this, RINGBACK_SAMPLE_MS)
        }
    }

    private var foregroundTypesUpgraded: Boolean = false

    private var latestStartId: Int = 0

    /** Re-emits call:redrain every 2 s while the call is ringing or connecting. */
    private val redrainRunnable = object : Runnable {
        override fun run() {
            val state = callInfo?.state
            // OUTGOING_RINGING does not keep this loop alive; it ends on the first run after the
            // state leaves INCOMING_RINGING or CONNECTING.
            if (state != CallState.INCOMING_RINGING && state != CallState.CONNECTING) return
            Log.d("CallService", "Redrain poke: media not yet connected (state=$state), emitting call:redrain")
            emitCallRedrain()
            handler.postDelayed(this, 2_000L)
        }
    }

    /**
     * Turns a relative avatar path into an absolute URL against the stored API base
     * (trailing slashes and a trailing "/api" removed). Returns "" when no base is known.
     */
    private fun absolutizeAvatarUrl(url: String): String {
        // Empty and already absolute URLs come back unchanged; only relative paths need the stored
        // base.
        if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) return url
        return try {
            val base = ChatAuthPrefs.get(this).getString("api_base_url", null) ?: return ""
            // With a base of "X/api/", the trailing slash and "/api" are stripped to "X". Then
            // "u/a.png" becomes "X/u/a.png" and "/u/a.png" also becomes "X/u/a.png".
            base.trimEnd('/').removeSuffix("/api") + (if (!url.startsWith("/")) "/$url" else url)
        } catch (e: Exception) {
            Log.w("CallService", "absolutizeAvatarUrl failed", e)
            ""
        }
    }

    private fun acquireLocalMedia(mediaKind: String) {
        val factory = peerConnectionFactory
        if (factory == null) {
            Log.w("CallService", "acquireLocalMedia: factory is null!")
            return
        }
        val pc = peerConnection
        if (pc == null) {
            Log.w("CallService", "acquireLocalMedia: peerConnection is null!")
            return
        }
        Log.d(
            "CallService",
            "acquireLocalMedia: hasMicPermission=${checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED} mediaKind=$mediaKind"
        )
        // Runs before the new source is created, so calling this again replaces the local audio
        // instead of leaving the old source and track behind.
        releaseLocalAudio()
        localAudioSource = factory.createAudioSource(MediaConstraints())
        val audioTrack = factory.createAudioTrack("audio0", localAudioSource)
        localAudioTrack = audioTrack
        Log.d("CallService", "acquireLocalMedia: audioTrack=${audioTrack != null} enabled=${audioTrack?.enabled()}")
        localAudioTrack?.setEnabled(true)
        val audioSender = pc.addTrack(localAudioTrack, listOf("stream0"))
        Log.d("CallService", "acquireLocalMedia: audioSender=${audioSender != null} track=${audioSender?.track()?.kind()}")
        if (mediaKind == "video") {
            // Throws if eglBase is null, so the video path needs the EGL context set up before
            // this runs.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
            localVideoSource = factory.createVideoSource(false)
            val videoTrack = factory.createVideoTrack("video0", localVideoSource)
            localVideoTrack = videoTrack
            videoTrack?.setEnabled(true)
            pc.addTrack(localVideoTrack, listOf("stream0"))
            val enumerator = Camera2Enumerator(this)
            val frontDevice = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            // Without a front camera no capturer is created. The video track is still added and
            // reported to the listener, but it gets no frames.
            if (frontDevice != null) {
                videoCapturer = enumerator.createCapturer(frontDevice, cameraEventsHandler)
                cameraIsFront = true
                videoCapturer?.initialize(surfaceTextureHelper, applicationContext, localVideoSource!!.capturerObserver)
                // Requests 1280x720 at 30 fps; the capturer may pick the nearest supported format.
                videoCapturer?.startCapture(1280, 720, 30)
                // A freshly started capturer resets the recreate count before verification is
                // scheduled.
                cameraRecreateCount = 0
                scheduleCameraVerification()
            }
            // The track is re-read inside the post, so the listener is skipped if it has been
            // cleared by then.
            handler.post {
                val track = localVideoTrack
                if (track != null) listener?.onLocalVideoTrackReady(track)
            }
        }
    }

    /** True when this process is in the foreground or visible. */
    private fun appHasVisibleWindow(): Boolean {
        return try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list, no entry for this pid, or any exception all count as not
            // visible.
            val info = activityManager.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }
            info != null && (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
        } catch (_: Exception) {
            false
        }
    }

    /** Hangs up if the current call is still CONNECTING after [CONNECT_TIMEOUT_MS]. */
    private fun armConnectTimeout() {
        handler.removeCallbacksAndMessages(CONNECT_TIMEOUT_TOKEN)
        val callId = callInfo?.callId ?: return
        // The call id is captured when the timer is armed, so a timer left over from an earlier
        // call never hangs up a newer one. Removing by token first means re-arming replaces the
        // pending timer instead of stacking a second. Arming at uptime T hangs up at T + 30000 if
        // the call is still CONNECTING then.
        handler.postAtTime({
            val info = callInfo
            if (info != null && info.callId == callId && info.state == CallState.CONNECTING) {
                Log.w("CallService", "CONNECTING timed out after ${CONNECT_TIMEOUT_MS}ms callId=$callId — hanging up")
                hangup("network_failure")
            }
        }, CONNECT_TIMEOUT_TOKEN, SystemClock.uptimeMillis() + CONNECT_TIMEOUT_MS)
    }

    /** One-line summary of the audio routing state for diagnostics. */
    private fun audioEnvironment(): String {
        // Without an AudioManager the same keys are printed with "?" values, so log lines keep one
        // shape.
        val am = audioManager ?: return "mode=? vol=? music=?"
        val modeName = when (am.mode) {
            AudioManager.MODE_NORMAL -> "NORMAL"
            AudioManager.MODE_RINGTONE -> "RINGTONE"
            AudioManager.MODE_IN_CALL -> "IN_CALL"
            AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
            else -> am.mode.toString()
        }
        val parts = arrayListOf(
            "mode=$modeName",
            "volVoice=${am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/${am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)}",
            "music=${am.isMusicActive}"
        )
        // From API 31 the communication device type is reported; older releases report the
        // speakerphone flag.
        if (Build.VERSION.SDK_INT >= 31) {
            val commDev = runCatching { am.communicationDevice?.type }.getOrNull()
            parts.add("commDev=$commDev")
        } else {
            parts.add("spk=${am.isSpeakerphoneOn}")
        }
        return parts.joinToString(" ")
    }

    companion object {
        const val ACTION_ACCEPT = "com.renravo.call.ACCEPT"
        const val ACTION_HANGUP = "com.renravo.call.HANGUP"
        const val ACTION_MISSED = "com.renravo.call.MISSED"
        const val ACTION_REMOTE_ABORT = "com.renravo.call.REMOTE_ABORT"
        const val ACTION_START_INCOMING = "com.renravo.call.START_INCOMING"
        const val ACTION_START_OUTGOING = "com.renravo.call.START_OUTGOING"
        const val CHANNEL_ID = "call_service_channel"
        private const val CONNECT_TIMEOUT_MS = 30000L
        private const val CONNECT_TIMEOUT_TOKEN = "connect-timeout"
        private const val ICE_RECONNECT_TIMEOUT_MS = 90000L
        /**
         * Six seconds is the point at which ICE checking counts as stuck, measured from
         * iceCheckingStartedAt.
         */
        private const val ICE_STUCK_THRESHOLD_MS = 6000L
        const val INCOMING_CHANNEL_ID = "call_service_incoming"
        /**
         * ICE is restarted at most twice per call.
         */
        private const val MAX_ICE_RESTARTS = 2
        const val NOTIFICATION_ID = 7001
        private const val RECONNECT_WINDOW_MS = 90000L
        /**
         * Peak sample value out of the 16-bit range of 32767, about a quarter of full scale.
         */
        private const val RINGBACK_AMPLITUDE = 8000.0
        /**
         * The ringback tone frequency; at 8000 Hz sampling, one cycle is about 18.8 samples.
         */
        private const val RINGBACK_FREQ_HZ = 425.0
        /**
         * With ON_MS, each cadence is 1000 ms of tone then 4000 ms of silence, a 5 s period.
         */
        private const val RINGBACK_OFF_MS = 4000
        private const val RINGBACK_ON_MS = 1000
        /**
         * At 8000 Hz, a 10 ms ramp is 80 samples at each edge of the 8000-sample tone burst.
         */
        private const val RINGBACK_RAMP_MS = 10
        private const val RINGBACK_SAMPLE_MAX = 15
        private const val RINGBACK_SAMPLE_MS = 2000L
        private const val RINGBACK_SAMPLE_RATE = 8000
        /**
         * An unanswered ring gives up after 45 s.
         */
        private const val RING_TIMEOUT_MS = 45000L
        private const val STATS_INTERVAL_MS = 1000L

        /**
         * Kept in the companion object, so it outlives a single service instance and covers the
         * whole process.
         */
        private var factoryInitialized: Boolean = false

        @Volatile
        private var instance: CallService? = null

        @Volatile
        private var pendingOffer: PendingOfferData? = null
    }
}
