/*
 * Runs one voice or video call at a time as a foreground service, from ringing to teardown. Start
 * commands arrive in onStartCommand and build a CallInfo snapshot. Each later change replaces that
 * snapshot with a copy and pushes it to the UI listener and the ongoing notification. onCreate
 * builds the WebRTC factory and EGL context once per service instance, while each call gets its
 * own PeerConnection, local tracks and camera capturer. An offer that arrives before the incoming
 * call exists is parked in pendingOffer, and an accept that arrives before the offer is parked
 * with pendingAccept. Signaling leaves through SignalingBridge, whose events are queued while no
 * bridge is attached, and timers run on the main-looper handler until teardownInternal stops the
 * service.
 */
package com.renravo.call

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.renravo.CallNotificationHelper
import com.renravo.ChatAuthPrefs
import com.renravo.MainApplication
import com.renravo.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import org.json.JSONArray

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Service that owns the active call: WebRTC media, audio routing and ringing.
 */
class CallService : Service() {

    /** What state the call is in. UI binds to [CallServiceListener.onCallStateChanged]. */
    enum class CallState { IDLE, INCOMING_RINGING, OUTGOING_RINGING, CONNECTING, IN_CALL, ENDED }

    /**
     * UI-side callbacks. Most are posted to the main thread through handler, but teardownInternal,
     * dismissDeadIncomingCall, updatePeerPhoto, setAudioDevice, refreshAudioDevices,
     * redeliverVideoTracks and switchCamera call the listener directly on whatever thread they run
     * on.
     */
    interface CallServiceListener {
        /**
         * Receives a full CallInfo snapshot, never a delta. notifyStateChanged posts it after
         * every change, and the ENDED snapshot is delivered synchronously from teardownInternal
         * and dismissDeadIncomingCall.
         */
        fun onCallStateChanged(info: CallInfo)

        /** Fired once the local video track is ready to be rendered. */
        fun onLocalVideoTrackReady(track: VideoTrack)

        /** Fired once the remote video track is ready. */
        fun onRemoteVideoTrackReady(track: VideoTrack)

        /**
         * Carries values shaped by parseStatsReport: averaged round trip, loss percent, outbound
         * kbps and one of the labels Good, Fair, Poor or Reconnecting.
         */
        fun onQualityUpdate(sample: QualitySample)

        fun onError(message: String)

        /**
         * devices holds names from availableAudioDevices (EARPIECE, SPEAKER, WIRED, BLUETOOTH) and
         * active is activeAudioDevice. It is sent from refreshAudioDevices and setAudioDevice.
         */
        fun onAudioDevicesChanged(devices: List<String>, active: String)

        /**
         * Posted by setReconnecting only when the flag actually flips, so repeated ICE disconnect
         * reports produce a single callback.
         */
        fun onReconnectingChanged(active: Boolean)

        /** `front`=true means the front camera is now active. */
        fun onCameraSwitched(front: Boolean)

        /**
         * Posted by setInterrupted after it has already muted or unmuted the mic and toggled the
         * camera, so the UI sees the final mic and camera state in the preceding CallInfo.
         */
        fun onInterruptedChanged(interrupted: Boolean)

        /**
         * Posted by setPeerMuted only on a real change. The same change also triggers a
         * notifyStateChanged.
         */
        fun onPeerMutedChanged(muted: Boolean)

        /**
         * Posted by setPeerHeld only on a real change. The same change also triggers a
         * notifyStateChanged.
         */
        fun onPeerHeldChanged(held: Boolean)
    }

    /**
     * onBind always hands out the single binder instance, so in-process clients get this exact
     * service object and call its public methods directly.
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns the enclosing service itself, not a proxy. Callers must respect the main-thread
         * expectations of the methods they call.
         */
        val service: CallService get() = this@CallService
    }

    // Bridge that forwards call signaling, state changes and diagnostics.
    interface SignalingBridge {
        /**
         * Asks the bridge to forward a local SDP offer to the peer. The SDP comes from the
         * observer of the offer created in handleStartOutgoing or requestIceRestart.
         */
        fun onNeedEncryptedOffer(callId: String, sdp: String)
        /**
         * Asks the bridge to forward the local SDP answer produced after acceptCall creates it.
         */
        fun onNeedEncryptedAnswer(callId: String, sdp: String)
        /**
         * Asks the bridge to forward one local ICE candidate. sdpMid and sdpMLineIndex may be null
         * and are passed through as such.
         */
        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?)
        /**
         * Sent by teardownInternal only when emitHangup is true, which hangup sets and remoteAbort
         * does not. A call ended by the peer therefore does not echo a hangup back.
         */
        fun onNeedEncryptedHangup(callId: String, reason: String)
        /**
         * Sent by setMicMuted only when the mute state changed, and again by updateState on
         * reaching IN_CALL if the call was already muted.
         */
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        /**
         * Sent by setInterrupted. onHold mirrors the interruption, and reInvite is true only when
         * that interruption also switched the camera off or back on.
         */
        fun onNeedEncryptedHold(callId: String, onHold: Boolean, reInvite: Boolean)
        /**
         * In this class the state strings are "ended", "in_call" and "error". "ended" is sent both
         * by teardownInternal and by cleanupExistingCall.
         */
        fun onCallStateChanged(callId: String, state: String)
        /**
         * emitCallDiagnostic passes a category tag such as "ringback" or "capture" in the callId
         * slot, so receivers see either a real call id or one of those tags here.
         */
        fun onCallDiagnostic(callId: String, message: String)
        // Stats of the selected inbound-rtp audio report.
        fun onInboundAudioStats(
            callId: String, packetsReceived: Long, packetsLost: Long,
            jitterMs: Double, concealedSamples: Long, silentConcealedSamples: Long,
            totalSamplesReceived: Long, audioLevel: Double, bytesReceived: Long
        )
    }

    /**
     * Immutable snapshot of the call. Every change builds a copy and reassigns callInfo, so a
     * reference handed to the listener never mutates. startedAt, answeredAt and connectedAt are
     * wall-clock milliseconds, and 0 means the event has not happened. mediaKind is compared
     * against "video" throughout, so any other value behaves as an audio call.
     */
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

    /**
     * roundTripMs is the mean of the last five RTT readings, packetLossPct is fractionLost times
     * 100, and bitrateKbps is the outbound rate between two consecutive polls.
     */
    data class QualitySample(
        val roundTripMs: Int,
        val packetLossPct: Double,
        val bitrateKbps: Int,
        val level: String,
    )

    private val binder = LocalBinder()
    /**
     * Written by setSignalingBridge and read from WebRTC and network threads. Calls through it are
     * still made on the main thread by withBridge, deliverToBridge and emitCallDiagnostic.
     */
    @Volatile
    private var signalingBridge: SignalingBridge? = null

    /**
     * Shared EGL context for the camera SurfaceTextureHelper and the video codec factories.
     * Created in initWebRTC and released only in releaseWebRTC, so several methods dereference it
     * with !! on the assumption that onCreate succeeded.
     */
    private var eglBase: EglBase? = null
    /**
     * Lives for the whole service instance, unlike peerConnection, which is rebuilt for each call.
     * If it is null, createPeerConnection and acquireLocalMedia log and do nothing.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Per-call connection. It is null between calls and until an offer is applied on the incoming
     * side. acceptCall, deliverOfferSdp and the redrain logic treat its presence as "an offer has
     * been set".
     */
    internal var peerConnection: PeerConnection? = null
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var localVideoSource: VideoSource? = null
    /**
     * Publicly readable so the UI can render it, and replaced whenever the preview, acceptCall or
     * acquireLocalMedia builds a new video source.
     */
    var localVideoTrack: VideoTrack? = null
        internal set
    internal var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    internal var remoteVideoTrack: VideoTrack? = null

    /**
     * Gate for remote ICE candidates. Until it is true, deliverIceCandidate queues them in
     * pendingRemoteCandidates, because candidates cannot be applied before a remote description
     * exists.
     */
    internal var remoteDescSet: Boolean = false

    /**
     * Reset with remoteDescSet whenever a peer connection is created or the call is torn down.
     */
    internal var localDescSet: Boolean = false

    /** Remote ICE candidates held back until they can be applied. */
    internal val pendingRemoteCandidates = CopyOnWriteArrayList<IceCandidate>()

    /**
     * True when the user accepted before any offer arrived. acceptCall then moves the call to
     * CONNECTING, and this flag is the only way it may run again from CONNECTING once a peer
     * connection exists.
     */
    internal var pendingAccept: Boolean = false

    /**
     * Counts ICE restarts for the current peer connection. checkIceStuck stops at MAX_ICE_RESTARTS
     * (2), and createPeerConnection resets it.
     */
    private var iceRestartCount: Int = 0

    /**
     * elapsedRealtime at which ICE checking began, or 0 when not checking. checkIceStuck treats 0
     * as "nothing to watch".
     */
    internal var iceCheckingStartedAt: Long = 0L
    /**
     * Ensures enterReconnectWindow arms only one 90 s timer per call. The timer re-checks the flag
     * when it fires, so clearing the flag neutralises a pending timer without removing it.
     */
    var disconnectTimerStarted: Boolean = false
        internal set

    /**
     * Single UI listener. Setting a new one replaces the old one without any handover of tracks,
     * which is why redeliverVideoTracks exists.
     */
    var listener: CallServiceListener? = null

    var callInfo: CallInfo? = null
        internal set

    /**
     * Cleared by scheduleCameraVerification and read three seconds later by verifyCameraFrames.
     * onActivityForeground reads it to decide whether to rebuild the capturer.
     */
    internal var cameraFirstFrameReceived: Boolean = false
    /**
     * Limits verifyCameraFrames to two capturer rebuilds. Every fresh capture start resets it to
     * 0.
     */
    private var cameraRecreateCount: Int = 0

    /**
     * Volatile because the peer mute and hold flags are written from signaling callbacks and read
     * by the UI getters on other threads.
     */
    @Volatile
    private var peerMuted: Boolean = false

    @Volatile
    private var peerHeld: Boolean = false

    /**
     * True while audio focus is lost. It drives the mic mute and camera pause in setInterrupted
     * and the "Paused" notification text.
     */
    @Volatile
    private var interrupted: Boolean = false
    /**
     * Records that setInterrupted, not the user, muted the mic. Only then does regaining focus
     * unmute, and a user-initiated setMicMuted clears it.
     */
    private var mutedByInterruption: Boolean = false
    /**
     * Same idea for the camera: set when an interruption switched video off, so only that pause is
     * undone when the interruption ends.
     */
    private var videoDisabledByInterruption: Boolean = false
    /**
     * Set by onActivityBackground when it paused the local camera, so onActivityForeground resumes
     * only a pause it caused.
     */
    private var videoDisabledByBackground: Boolean = false
    /**
     * Set on background and consumed on the next foreground, so the video restore in
     * onActivityForeground runs once per background/foreground pair.
     */
    private var activityWasBackgrounded: Boolean = false
    @Volatile
    private var cameraIsFront: Boolean = true
    @Volatile
    private var reconnecting: Boolean = false
    /**
     * Decides between the rich heads-up ringing notification (screen hidden) and the quiet one
     * with shade actions (screen shown) in buildForegroundNotification.
     */
    @Volatile
    private var callScreenVisible: Boolean = false

    /**
     * Passed to every camera capturer created here, so camera events for preview, accept and
     * recreation all reach the same handler.
     */
    private val cameraEventsHandler = CallCameraEventsHandler(this)

    /**
     * One observer instance serves every peer connection this service creates, which is why
     * per-call flags live on the service rather than in the observer.
     */
    private val pcObserver = CallPeerConnectionObserver(this)

    private var audioManager: AudioManager? = null
    /**
     * Saved by requestAudioFocus and restored by releaseAudioFocus. If focus was never requested,
     * the restore writes MODE_NORMAL and speakerphone off.
     */
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeakerphone: Boolean = false

    /**
     * Kept so releaseAudioFocus can abandon exactly this request and retryAudioFocusIfInterrupted
     * can re-issue it.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Registered with handler, so it runs on the main thread. Outside CONNECTING and IN_CALL it
     * only logs, because ringing calls have no mic to pause.
     */
    val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val state = callInfo?.state
        if (state != CallState.IN_CALL && state != CallState.CONNECTING) {
            Log.w("CallService", "audio focus change=$focusChange ignored state=$state")
            return@OnAudioFocusChangeListener
        }
        val manager = audioManager
        Log.w("CallService", "audio focus change: $focusChange (inCall=${callInfo?.state == CallState.IN_CALL}, capturePaused=${interrupted})")
        when (focusChange) {
            // Permanent and transient loss are handled the same way: mute through setInterrupted
            // and stop the audio device module's recording. Ducking and other codes fall through
            // to the log branch.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                setInterrupted(true)
                peerConnection?.setAudioRecording(false)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                setInterrupted(false)
                // Recording restarts only after setInterrupted(false) has restored the mic state.
                peerConnection?.setAudioRecording(true)
                // Re-applies the route the user had. At most one of these two helpers acts, since
                // each checks a different activeAudioDevice value.
                manager?.let { enableBluetoothSco(this, it); routeToEarpiece(this, it) }
            }
            else -> Log.w("CallService", "audio focus change=$focusChange ignored")
        }
    }

    /**
     * True once the user has explicitly picked an audio device.
     */
    var userSelectedDevice: Boolean = false
        /**
         * Reset to false by each requestAudioFocus and set by setAudioDevice(userSelected = true).
         * While true, the delayed speakerphone re-apply in requestAudioFocus is skipped.
         */
        private set

    /**
     * Starts as the two built-in routes. refreshAudioDevices rewrites it once the device callback
     * is registered.
     */
    var availableAudioDevices = listOf("EARPIECE", "SPEAKER")
        private set
    var activeAudioDevice = "EARPIECE"
        private set

    private var audioDeviceCallback: AudioDeviceCallback? = null

    /**
     * Main-looper handler that owns every timer. Tokens CONNECT_TIMEOUT_TOKEN, "reconnect" and
     * "sco_retry" let groups be cancelled, and removeCallbacksAndMessages(null) at teardown drops
     * all of them at once.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Sliding window of at most five RTT readings, averaged by parseStatsReport to smooth spikes.
     */
    private val rttSamples: MutableList<Int> = ArrayList()
    /**
     * Baseline for the outbound bitrate. A timestamp of 0.0 means no baseline yet, so the first
     * poll after startStatsPolling reports 0 kbps.
     */
    private var prevBytesSent: Long = 0L
    private var prevBytesTimestamp: Double = 0.0

    /** Bridge calls queued while no signaling bridge is attached. */
    private val pendingBridgeEvents: MutableList<(SignalingBridge) -> Unit> = ArrayList()

    /**
     * Each capture-health window spans two seconds of audio.
     */
    private val captureWindowMs: Int = 2000
    /**
     * A window counts as silent when its peak, normalised to 1.0, is under 0.004, which is roughly
     * 131 out of 32768.
     */
    private val captureSilentPeak: Double = 0.004
    /**
     * After the first window, at most 12 silent/ok transition lines are emitted per recording
     * session.
     */
    private val captureMaxTransitionLines: Int = 12
    /**
     * Guards all cap* fields, which the audio device module's record callbacks update.
     */
    private val captureHealthLock = Any()
    /**
     * null until the first window closes. That first window is always logged.
     */
    private var capLastSilent: Boolean? = null
    private var capMaxPeak: Double = 0.0
    private var capMaxRms: Double = 0.0
    private var capSilentWindows: Int = 0
    private var capTransitionLines: Int = 0
    /**
     * Running peak, sample count and sum of squares of the window currently being filled. They
     * reset each time a window closes.
     */
    private var capWindowPeak: Int = 0
    private var capWindowSamples: Long = 0L
    private var capWindowSumSquares: Double = 0.0
    private var capWindows: Int = 0

    private val statsRunnable = StatsRunnable(this)

    private var ringtone: Ringtone? = null

    private var vibrator: Vibrator? = null

    /**
     * Static-mode AudioTrack holding the ringback loop. It is null when nothing is playing, which
     * also stops the health runnable.
     */
    private var ringbackTrack: android.media.AudioTrack? = null
    /**
     * Number of health log lines written for the current ringback, capped at RINGBACK_SAMPLE_MAX.
     */
    private var ringbackSamples: Int = 0
    private var ringbackStartedAt: Long = 0L

    /** Logs ringback playback health a limited number of times while it plays. */
    private val ringbackSampleRunnable = object : Runnable {
        override fun run() {
            val track = ringbackTrack
            // Stops rescheduling once stopRingback has cleared the track or the cap is reached.
            if (track == null || ringbackSamples >= RINGBACK_SAMPLE_MAX) return
            ringbackSamples++
            val elapsedMs = System.currentTimeMillis() - ringbackStartedAt
            var head = -1
            try {
                // Reading the head position of a track released meanwhile can throw, so -1 marks
                // an unknown position.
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

    /**
     * Cleared by startForegroundForCall, which restarts the foreground service with the phone-call
     * type only. upgradeForegroundServiceTypes then has to add microphone and camera again.
     */
    private var foregroundTypesUpgraded: Boolean = false

    /**
     * stopSelf(startId) does not stop the service if a newer start command has been delivered
     * since. Capturing this before the 500 ms delayed stop lets a call started in that gap keep
     * the service alive.
     */
    private var latestStartId: Int = 0

    /** Re-emits call:redrain every 2 s while the call is ringing or connecting. */
    private val redrainRunnable = object : Runnable {
        override fun run() {
            val state = callInfo?.state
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
        // Empty values and absolute http(s) URLs are returned unchanged.
        if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) return url
        return try {
            val base = ChatAuthPrefs.get(this).getString("api_base_url", null) ?: return ""
            base.trimEnd('/').removeSuffix("/api") + (if (!url.startsWith("/")) "/$url" else url)
        } catch (e: Exception) {
            Log.w("CallService", "absolutizeAvatarUrl failed", e)
            ""
        }
    }

    /**
     * Outgoing-call media setup. It must run after createPeerConnection and before createOffer,
     * because the tracks added here become the senders described in the offer.
     */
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
        // Disposes any previous audio track and source first, so repeated calls do not leave an
        // orphaned microphone source.
        releaseLocalAudio()
        localAudioSource = factory.createAudioSource(MediaConstraints())
        val audioTrack = factory.createAudioTrack("audio0", localAudioSource)
        localAudioTrack = audioTrack
        Log.d("CallService", "acquireLocalMedia: audioTrack=${audioTrack != null} enabled=${audioTrack?.enabled()}")
        localAudioTrack?.setEnabled(true)
        // Under unified plan, addTrack creates an audio transceiver with stream id stream0.
        val audioSender = pc.addTrack(localAudioTrack, listOf("stream0"))
        Log.d("CallService", "acquireLocalMedia: audioSender=${audioSender != null} track=${audioSender?.track()?.kind()}")
        if (mediaKind == "video") {
            // Relies on initWebRTC having created eglBase.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
            localVideoSource = factory.createVideoSource(false)
            val videoTrack = factory.createVideoTrack("video0", localVideoSource)
            localVideoTrack = videoTrack
            videoTrack?.setEnabled(true)
            pc.addTrack(localVideoTrack, listOf("stream0"))
            val enumerator = Camera2Enumerator(this)
            // The first front-facing camera is used. Without one, the video track is still added
            // but never receives frames.
            val frontDevice = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            if (frontDevice != null) {
                videoCapturer = enumerator.createCapturer(frontDevice, cameraEventsHandler)
                cameraIsFront = true
                videoCapturer?.initialize(surfaceTextureHelper, applicationContext, localVideoSource!!.capturerObserver)
                // Requests 1280x720 at 30 fps. The capturer may pick the closest supported format.
                videoCapturer?.startCapture(1280, 720, 30)
                cameraRecreateCount = 0
                scheduleCameraVerification()
            }
            // Posted so the listener is called on the main thread after the capturer is running.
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
        // postAtTime with a token is used instead of postDelayed, so clearConnectTimeout can
        // cancel just this timer.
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
        // The output looks like "mode=IN_COMMUNICATION volVoice=4/7 music=false commDev=7".
        // Without an AudioManager it returns placeholders.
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
        // On Android 12 and later the communication device type is reported. On older versions
        // only the speakerphone flag is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val commDev = runCatching { am.communicationDevice?.type }.getOrNull()
            parts.add("commDev=$commDev")
        } else {
            parts.add("spk=${am.isSpeakerphoneOn}")
        }
        return parts.joinToString(" ")
    }

    /**
     * Used both for startForeground and for reposts. A ringing call whose screen is hidden gets
     * the CallStyle heads-up notification from the incoming channel, and every other case gets the
     * low-importance ongoing notification.
     */
    private fun buildForegroundNotification(): Notification {
        val info = callInfo
        val callerName = info?.callerName ?: "Call"

        // An incoming call that the call screen isn't presenting gets the
        // rich heads-up notification with Accept/Decline.
        if (info != null && info.state == CallState.INCOMING_RINGING) {
            Log.w(
                TAG,
                "ringing notification: " +
                    (if (callScreenVisible) "QUIET (shade Accept/Decline)" else "RICH (heads-up Accept/Decline)") +
                    " screenVisible=$callScreenVisible activityExists=${CallActivity.activeInstance != null}" +
                    " call=${info.callId.take(8)}"
            )
            if (!callScreenVisible) {
                return buildIncomingCallNotification(info)
            }
        }

        val statusText = when (info?.state) {
            // "Paused" shows only while an interruption is active and the mic is muted.
            CallState.IN_CALL -> if (interrupted && info?.isMuted == true) "Paused" else "In call"
            CallState.INCOMING_RINGING -> CallNotificationHelper.incomingCallLabel(info?.mediaKind)
            CallState.OUTGOING_RINGING -> "Calling\u2026"
            CallState.CONNECTING -> "Connecting\u2026"
            else -> "Call"
        }

        // ACTION_HANGUP_FROM_NOTIF holds the same string as ACTION_HANGUP. onStartCommand
        // therefore handles it in the ACTION_HANGUP branch, which picks callee_declined while
        // ringing and caller_hangup otherwise.
        val hangupIntent = Intent(this, CallService::class.java).apply {
            action = ACTION_HANGUP_FROM_NOTIF
        }
        // Request code 0 keeps this PendingIntent separate from the decline one built with 7003 in
        // buildIncomingCallNotification.
        val hangupPi = PendingIntent.getService(
            this,
            0,
            hangupIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Tapping the notification brings the call screen back to the front.
        val openAppPi: PendingIntent? = info?.let { i ->
            val relaunch = Intent(this, CallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("callId", i.callId)
                putExtra("callerName", i.callerName)
                putExtra("mediaKind", i.mediaKind)
                putExtra("conversationId", i.conversationId)
                putExtra("avatarUrl", i.avatarUrl)
                // The state name is lowercased, so IN_CALL is sent as "in_call".
                putExtra("initialState", i.state.name.lowercase())
                putExtra("callAction", "restore")
            }
            // PendingIntent identity ignores extras, so this restore intent needs its own request
            // code. Otherwise FLAG_UPDATE_CURRENT would overwrite the accept intent's callAction
            // with "restore".
            PendingIntent.getActivity(
                this,
                7004,
                relaunch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        // Posted on the low-importance ongoing channel, so state changes do not make sounds.
        val notificationBuilder = NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText(statusText)
            .setOngoing(true)
            .setContentIntent(openAppPi)
            // Show the notification right away instead of letting the OS defer it.
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // A ringing call carries Accept/Decline; any other call gets a single End action.
        if (info != null && info.state == CallState.INCOMING_RINGING) {
            // Same component, flags and request code 7002 as the accept intent of the rich
            // notification, so both notifications share one PendingIntent whose extras are
            // refreshed on each build.
            val acceptIntent = Intent(this, CallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("callId", info.callId)
                putExtra("callerName", info.callerName)
                putExtra("mediaKind", info.mediaKind)
                putExtra("conversationId", info.conversationId)
                putExtra("avatarUrl", info.avatarUrl)
                putExtra("callAction", "accept")
            }
            val acceptPi = PendingIntent.getActivity(
                this,
                7002,
                acceptIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", hangupPi)
            notificationBuilder.addAction(android.R.drawable.ic_menu_call, "Accept", acceptPi)
        } else {
            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "End", hangupPi)
        }

        return notificationBuilder.build()
    }

    /**
     * The full-screen intent and the content tap both open CallActivity without a callAction.
     * Accept and decline come from CallStyle, which requires a Person, and the channel is silent
     * because startRingtone plays the ring and vibration itself.
     */
    private fun buildIncomingCallNotification(info: CallInfo): Notification {
        val mediaLabel = CallNotificationHelper.incomingCallLabel(info.mediaKind)

        // Content tap → full CallActivity (no action)
        val contentIntent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("callId", info.callId)
            putExtra("callerName", info.callerName)
            putExtra("mediaKind", info.mediaKind)
            putExtra("conversationId", info.conversationId)
            putExtra("avatarUrl", info.avatarUrl)
        }
        val contentPendingIntent = PendingIntent.getActivity(
            this, 7001, contentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Accept tap → CallActivity with callAction="accept"
        val acceptIntent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("callId", info.callId)
            putExtra("callerName", info.callerName)
            putExtra("mediaKind", info.mediaKind)
            putExtra("conversationId", info.conversationId)
            putExtra("avatarUrl", info.avatarUrl)
            putExtra("callAction", "accept")
        }
        val acceptPendingIntent = PendingIntent.getActivity(
            this, 7002, acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Decline tap → hang-up action handled by CallService
        val declineIntent = Intent(this, CallService::class.java).apply {
            action = ACTION_HANGUP_FROM_NOTIF
        }
        val declinePendingIntent = PendingIntent.getService(
            this, 7003, declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val caller = Person.Builder()
            .setName(info.callerName)
            .setImportant(true)
            .build()

        return NotificationCompat.Builder(this, NOTIF_CHANNEL_INCOMING_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(info.callerName)
            .setContentText(mediaLabel)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(contentPendingIntent, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(contentPendingIntent)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePendingIntent, acceptPendingIntent))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Builds 5 s of audio at 8000 Hz, 40000 samples in all. The first 8000 carry the 425 Hz tone
     * and the remaining 32000 stay zero, so looping gives one second of tone and four of silence.
     */
    private fun buildRingbackPcm(): ShortArray {
        val sr = RINGBACK_SAMPLE_RATE
        val n = sr * 5 // 5 s window
        val out = ShortArray(n)
        val toneLen = sr // 1 s of tone, the rest stays silent
        // fade is 80 samples. Sample 40 of the ramp has an envelope of 40/80 = 0.5, and the tail
        // mirrors the ramp down to 0.
        val fade = sr / 100 // 10 ms fade to kill clicks
        for (i in 0 until toneLen) {
            val env = when {
                i < fade -> i.toDouble() / fade
                i < toneLen - fade -> 1.0
                else -> (toneLen - i).toDouble() / fade
            }
            // Peak amplitude 8000 is about a quarter of the 16-bit range.
            val sample = env * RINGBACK_AMPLITUDE * sin(2 * Math.PI * RINGBACK_FREQ_HZ * i / sr)
            out[i] = sample.toInt().toShort()
        }
        return out
    }

    /**
     * Checked from outside this class. After ICE has been checking for ICE_STUCK_MS (6 s) it
     * requests a restart. iceCheckingStartedAt is not changed here, so each later check past the
     * threshold uses another restart until the count reaches 2.
     */
    fun checkIceStuck() {
        if (iceCheckingStartedAt == 0L) return
        val elapsed = SystemClock.elapsedRealtime() - iceCheckingStartedAt
        if (elapsed >= ICE_STUCK_MS) {
            if (iceRestartCount < MAX_ICE_RESTARTS) {
                iceRestartCount++
                Log.w(TAG, "ICE stuck, restart #$iceRestartCount")
                requestIceRestart()
            }
        }
    }

    /**
     * Fully clean up any existing WebRTC connection before starting a new call.
     */
    private fun cleanupExistingCall() {
        val info = callInfo ?: return
        // Does nothing for IDLE or ENDED snapshots, so repeated calls are harmless.
        if (info.state == CallState.IDLE || info.state == CallState.ENDED) return
        stopRingtone()
        stopRingback("superseded")
        Log.d(TAG, "cleanupExistingCall: tearing down ${info.callId.take(8)} state=${info.state}")
        withBridge { it.onCallStateChanged(info.callId, "ended") }
        stopStatsPolling()
        // Drops every pending timer, including ring timeouts, redrain, reconnect and SCO retries
        // from the previous call.
        handler.removeCallbacksAndMessages(null)
        peerConnection?.dispose(); peerConnection = null
        videoCapturer?.stopCapture()
        videoCapturer?.dispose(); videoCapturer = null
        localVideoSource?.dispose(); localVideoSource = null
        surfaceTextureHelper?.dispose(); surfaceTextureHelper = null
        releaseLocalAudio()
        localVideoTrack = null
        remoteVideoTrack = null
        remoteDescSet = false
        localDescSet = false
        pendingAccept = false
        iceRestartCount = 0
        iceCheckingStartedAt = 0L
        disconnectTimerStarted = false
        reconnecting = false
        interrupted = false
        mutedByInterruption = false
        videoDisabledByInterruption = false
        peerHeld = false
        peerMuted = false
        pendingRemoteCandidates.clear()
        releaseAudioFocus()
        CallActivity.setCallEnded()
        // The old call is left as ENDED, so isCallLive is false until the caller assigns the new
        // CallInfo.
        callInfo = info.copy(state = CallState.ENDED)
    }

    internal fun clearConnectTimeout() {
        handler.removeCallbacksAndMessages(CONNECT_TIMEOUT_TOKEN)
    }

    /** Returns "BLUETOOTH" or "WIRED" when such an audio device is connected, else null. */
    fun connectedExternalDevice(): String? {
        val am = audioManager ?: return null
        val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS) + am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        var wired = false
        for (device in devices) {
            when (device.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET -> wired = true
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> return "BLUETOOTH"
            }
        }
        return if (wired) "WIRED" else null
    }

    /**
     * Two channels: a low-importance one for the ongoing call and a high-importance one for
     * heads-up ringing. The incoming channel has sound and vibration off because startRingtone
     * handles both.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val ongoing = NotificationChannel(NOTIF_CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW)
        ongoing.description = "Shows while a call is in progress"
        ongoing.setShowBadge(false)
        manager.createNotificationChannel(ongoing)
        val incoming = NotificationChannel(NOTIF_CHANNEL_INCOMING_ID, "Incoming call", NotificationManager.IMPORTANCE_HIGH)
        incoming.description = "Incoming call notification with heads-up display"
        incoming.setShowBadge(false)
        incoming.setSound(null, null)
        incoming.enableVibration(false)
        incoming.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager.createNotificationChannel(incoming)
    }

    /**
     * Builds the per-call connection with unified-plan SDP, continuous candidate gathering and a
     * pool of two pre-gathered candidates. It resets the per-connection flags so candidates and
     * restart counts from a previous connection cannot leak in. On failure peerConnection stays
     * null, and callers check for that.
     */
    private fun createPeerConnection(iceServersConfig: String) {
        val factory = peerConnectionFactory
        if (factory == null) {
            Log.w(TAG, "createPeerConnection: peerConnectionFactory is null \u2014 initWebRTC may have failed")
            return
        }
        val iceServers = parseIceServers(iceServersConfig)
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceCandidatePoolSize = 2
        }
        peerConnection = factory.createPeerConnection(config, pcObserver)
        if (peerConnection == null) {
            Log.w(TAG, "createPeerConnection: factory.createPeerConnection returned null (iceServers=${iceServers.size})")
        }
        remoteDescSet = false
        localDescSet = false
        iceRestartCount = 0
        iceCheckingStartedAt = 0L
        disconnectTimerStarted = false
        pendingRemoteCandidates.clear()
    }

    /** Ends the ring of an incoming call that is already over on the server side. */
    fun dismissDeadIncomingCall(callId: String) {
        val info = callInfo ?: return
        if (info.callId != callId || info.state != CallState.INCOMING_RINGING) return
        Log.w(TAG, "dismissDeadIncomingCall: call ${callId.take(8)} already over server-side \u2014 dismissing phantom ring")
        // Clearing pendingOffer stops a later ACTION_START_INCOMING from flushing an offer for the
        // dead call.
        pendingOffer = null
        stopRingtone()
        val ended = info.copy(state = CallState.ENDED)
        callInfo = ended
        listener?.onCallStateChanged(ended)
        stopStatsPolling()
        handler.removeCallbacksAndMessages(null)
        peerConnection?.dispose(); peerConnection = null
        videoCapturer?.stopCapture(); videoCapturer?.dispose(); videoCapturer = null
        localVideoSource?.dispose(); localVideoSource = null
        surfaceTextureHelper?.dispose(); surfaceTextureHelper = null
        releaseLocalAudio(); localVideoTrack = null; remoteVideoTrack = null
        remoteDescSet = false; localDescSet = false; pendingAccept = false
        pendingRemoteCandidates.clear()
        releaseAudioFocus()
        CallActivity.setCallEnded()
        // Captured now so the delayed stop does not cancel a start command that arrives within the
        // next 500 ms.
        val startId = latestStartId
        handler.postDelayed(
            {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            },
            500L,
        )
    }

    /**
     * Always logs, and forwards to the bridge on the main thread. Off the main thread the call is
     * posted. If no bridge is attached the diagnostic is dropped, not queued.
     */
    private fun emitCallDiagnostic(callId: String, message: String) {
        Log.w(TAG, message)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            signalingBridge?.onCallDiagnostic(callId, message)
        } else {
            handler.post { signalingBridge?.onCallDiagnostic(callId, message) }
        }
    }

    /**
     * Emits a React Native device event with no payload. If the React host or its current context
     * is missing, it returns without emitting.
     */
    fun emitCallRedrain() {
        try {
            val host = (applicationContext as? MainApplication)?.reactHost
            val ctx = host?.currentReactContext ?: return
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("call:redrain", null)
        } catch (e: Exception) {
            Log.e(TAG, "emitCallRedrain failed: ${e.message}")
        }
    }

    /** Tells the server, on a background thread, that the call has ended. */
    fun endCallViaApi(callId: String, reason: String) {
        Thread {
            try {
                val prefs = ChatAuthPrefs.get(this@CallService)
                val baseUrl = prefs.getString("api_base_url", null)
                val token = prefs.getString("auth_token", null)
                if (baseUrl == null || token == null) {
                    Log.w(TAG, "endCallViaApi: no API credentials")
                    return@Thread
                }
                val connection = URL("$baseUrl/calls/$callId/end").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doOutput = true
                try {
                    connection.outputStream.write("{\"reason\":\"$reason\"}".toByteArray(Charsets.UTF_8))
                    // Reading responseCode sends the request and waits for the reply before
                    // disconnecting.
                    Log.w(TAG, "endCallViaApi: ${connection.responseCode} for call=${callId.take(8)} reason=$reason")
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "endCallViaApi failed", e)
            }
        }.start()
    }

    /** Starts the 90 s reconnect window once; the call is hung up if it is still the same call when it expires. */
    internal fun enterReconnectWindow(iceState: String) {
        if (callInfo?.state == CallState.IN_CALL) {
            setReconnecting(true)
        }
        if (disconnectTimerStarted) return
        disconnectTimerStarted = true
        Log.w(TAG, "ICE $iceState \u2014 timeout=90000ms state=${callInfo?.state}")
        val callId = callInfo?.callId
        handler.postAtTime(Runnable {
            if (disconnectTimerStarted && callInfo?.callId == callId) {
                Log.w(TAG, "reconnect window expired \u2014 tearing down (call=${callId?.take(8)})")
                hangup("network_failure")
            }
        }, "reconnect", SystemClock.uptimeMillis() + RECONNECT_WINDOW_MS)
    }

    /** Flush buffered events once the bridge becomes available. */
    private fun flushPendingBridgeEvents() {
        val bridge = signalingBridge ?: return
        val events: List<(SignalingBridge) -> Unit>
        synchronized(pendingBridgeEvents) {
            if (pendingBridgeEvents.isEmpty()) return
            events = pendingBridgeEvents.toList()
            pendingBridgeEvents.clear()
        }
        Log.d(TAG, "Flushing ${events.size} pending bridge events")
        events.forEach { it(bridge) }
    }

    /**
     * Locale.US keeps a dot as the decimal separator in the logs on every device locale.
     */
    private fun fmt4(value: Double): String = "%.4f".format(Locale.US, value)

    /**
     * Handles three cases in order: a duplicate for the live call (possibly adopting its avatar),
     * a busy decline when another call is active, and otherwise a fresh ringing call that replaces
     * any idle, ended or still-ringing one.
     */
    private fun handleStartIncoming(intent: Intent) {
        val callId = intent.getStringExtra("callId") ?: return
        val callerName = intent.getStringExtra("callerName") ?: "Unknown"
        val mediaKind = intent.getStringExtra("mediaKind") ?: "audio"
        val conversationId = intent.getStringExtra("conversationId") ?: ""
        val peerUserId = intent.getStringExtra("peerUserId") ?: ""
        val avatarUrl = absolutizeAvatarUrl(intent.getStringExtra("avatarUrl") ?: "")
        Log.w(
            TAG,
            "handleStartIncoming callId=${callId.take(8)} kind=$mediaKind ${CallNotificationHelper.powerStateSummary(this)}"
        )
        val current = callInfo
        // A duplicate start for the same live call never restarts ringing. It can only fill in an
        // avatar the first start lacked.
        if (current != null && current.callId == callId &&
            current.state != CallState.IDLE && current.state != CallState.ENDED
        ) {
            if (avatarUrl.isNotEmpty() && current.avatarUrl.isEmpty()) {
                Log.w(
                    TAG,
                    "handleStartIncoming: duplicate for callId=${callId.take(8)} carries an avatar the live call lacks \u2014 adopting it"
                )
                updatePeerPhoto(avatarUrl)
            }
            Logging.d(TAG, "handleStartIncoming: IGNORING duplicate for callId=${callId.take(8)} state=${current.state}")
            return
        }
        // A call ringing in, or a different call that is already ringing, is replaced. Outgoing,
        // connecting and in-call states keep the current call, and the new one is declined with
        // reason "busy".
        if (current != null && current.callId != callId &&
            (current.state == CallState.OUTGOING_RINGING || current.state == CallState.CONNECTING ||
                current.state == CallState.IN_CALL)
        ) {
            Log.w(
                TAG,
                "handleStartIncoming: BUSY \u2014 live call ${current.callId.take(8)} state=${current.state}; declining new call ${callId.take(8)}"
            )
            // A start command sent with startForegroundService must be followed by startForeground
            // promptly, so the current call's notification is re-posted even though nothing
            // changes.
            startForegroundForCall(current.mediaKind)
            endCallViaApi(callId, "busy")
            return
        }
        handler.removeCallbacksAndMessages(null)
        cleanupExistingCall()
        val hasAvatar = avatarUrl.isNotEmpty()
        Log.w(
            TAG,
            "handleStartIncoming: callId=$callId callerName=$callerName mediaKind=$mediaKind hasAvatar=$hasAvatar"
        )
        callInfo = CallInfo(
            callId, callerName, mediaKind, conversationId, peerUserId,
            CallState.INCOMING_RINGING, System.currentTimeMillis(), avatarUrl = avatarUrl
        )
        startForegroundForCall(mediaKind)
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Clears a notification posted under the tag "call-<id>" with that string's hashCode
            // as id, so it does not sit beside the service's own ringing notification. A missing
            // notification is ignored.
            notificationManager.cancel("call-$callId", "call-$callId".hashCode())
        } catch (e: Exception) {
            // The ringing notification may not exist; nothing to cancel.
        }
        startRingtone()
        notifyRingingViaApi(callId)
        // CallActivity is launched directly only when the app is visible. Otherwise the
        // full-screen intent of the ringing notification presents the call.
        if (appHasVisibleWindow()) {
            CallActivity.launch(this, callId, callerName, mediaKind, conversationId, "incoming_ringing", avatarUrl)
        }
        // Video calls start a local camera preview before the offer exists. acceptCall later
        // reuses that source and track.
        if (mediaKind == "video") {
            startCameraPreview()
        }
        // Hangs up with "timeout" after RING_TIMEOUT_MS (45 s) if nobody answered.
        // teardownInternal then posts a missed-call notification, because "timeout" is not in its
        // exclusion list.
        handler.postDelayed({
            if (callInfo?.state == CallState.INCOMING_RINGING) {
                hangup("timeout")
            }
        }, RING_TIMEOUT_MS)
        startRedrainPoking()
        notifyStateChanged()
    }

    /**
     * Outgoing setup order: foreground, audio focus and route, ringback, call screen, peer
     * connection, local tracks, then the offer. No busy check is made; any live call is replaced
     * by cleanupExistingCall.
     */
    private fun handleStartOutgoing(intent: Intent) {
        val callId = intent.getStringExtra("callId") ?: return
        val callerName = intent.getStringExtra("callerName") ?: ""
        val mediaKind = intent.getStringExtra("mediaKind") ?: "audio"
        val conversationId = intent.getStringExtra("conversationId") ?: ""
        val peerUserId = intent.getStringExtra("peerUserId") ?: ""
        // A missing extra gives "[]", meaning no ICE servers are configured.
        val iceServersJson = intent.getStringExtra("iceServersJson") ?: "[]"
        val peerPhotoUrl = intent.getStringExtra("peerPhotoUrl") ?: ""
        handler.removeCallbacksAndMessages(null)
        cleanupExistingCall()
        callInfo = CallInfo(
            callId, callerName, mediaKind, conversationId, peerUserId,
            CallState.OUTGOING_RINGING, System.currentTimeMillis(), avatarUrl = peerPhotoUrl
        )
        startForegroundForCall(mediaKind)
        requestAudioFocus(mediaKind == "video")
        startRingback()
        CallActivity.launch(this, callId, callerName, mediaKind, conversationId, "outgoing_ringing", peerPhotoUrl)
        createPeerConnection(iceServersJson)
        acquireLocalMedia(mediaKind)
        val pc = peerConnection
        if (pc == null) {
            Log.w(
                TAG,
                "handleStartOutgoing: peerConnection is null after createPeerConnection \u2014 WebRTC init may have failed (factory=${peerConnectionFactory != null})"
            )
            // Reports "error" to the bridge but leaves callInfo in OUTGOING_RINGING with ringback
            // playing.
            withBridge { it.onCallStateChanged(callId, "error") }
            return
        }
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (mediaKind == "video") "true" else "false")
        )
        pc.createOffer(OutgoingOfferObserver(pc, this), constraints)
        // Hangs up with "timeout" if the peer has not answered within 45 s. Being outgoing, this
        // produces no missed-call notification.
        handler.postDelayed({
            if (callInfo?.state == CallState.OUTGOING_RINGING) {
                hangup("timeout")
            }
        }, RING_TIMEOUT_MS)
        notifyStateChanged()
    }

    /**
     * PeerConnectionFactory.initialize is process-wide and done once via the companion flag, while
     * the EGL context and factory are created per service instance.
     */
    private fun initWebRTC() {
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            factoryInitialized = true
        }
        eglBase = EglBase.create()
        // The audio device module captures from the plain MIC source. It turns on hardware echo
        // cancellation and noise suppression only where the device reports support, and feeds its
        // record callbacks into the capture-health watchdog.
        val audioDeviceModule = JavaAudioDeviceModule.builder(applicationContext)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
            .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
            .setAudioRecordErrorCallback(AudioRecordErrorLogger())
            .setAudioTrackErrorCallback(AudioTrackErrorLogger())
            .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                override fun onWebRtcAudioRecordStart() {
                    onCaptureRecordStart()
                }

                override fun onWebRtcAudioRecordStop() {
                    onCaptureRecordStop()
                }
            })
            .setSamplesReadyCallback { samples -> onCaptureSamples(samples) }
            .createAudioDeviceModule()
        // The two flags turn on the Intel VP8 encoder and H.264 high profile.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase!!.eglBaseContext)
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
        audioDeviceModule.release()
    }

    /**
     * A call is live in every state except IDLE and ENDED, including both ringing states.
     */
    private fun isCallLive(): Boolean {
        val info = callInfo ?: return false
        return info.state != CallState.ENDED && info.state != CallState.IDLE
    }

    /**
     * Runs the blocking HTTP call on a fresh thread so the start command is not held up.
     */
    private fun notifyRingingViaApi(callId: String) {
        Thread { postRingingToApi(callId) }.start()
    }

    /**
     * Tells the backend that this device is ringing for the call, and dismisses the
     * incoming call if the backend reports it as already over.
     */
    fun postRingingToApi(callId: String) {
        try {
            val prefs = ChatAuthPrefs.get(this)
            val apiBaseUrl = prefs.getString("api_base_url", null)
            val authToken = prefs.getString("auth_token", null)
            if (apiBaseUrl == null || authToken == null) {
                Log.w("CallService", "notifyRingingViaApi: no API credentials")
                return
            }
            val url = URL("${apiBaseUrl}/calls/${callId}/ringing")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $authToken")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            var callOver = false
            try {
                conn.outputStream.write("{}".toByteArray(Charsets.UTF_8))
                val code = conn.responseCode
                // A 404 is treated as the call no longer existing on the server.
                callOver = code == 404
                if (!callOver && code in 200..299) {
                    try {
                        val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192)
                            .use { it.readText() }
                        // A finished call is reported with "call_over":true in the body.
                        callOver = body.contains("\"call_over\":true")
                    } catch (_: Exception) {
                    }
                }
                Log.d("CallService", "notifyRingingViaApi: $code for call=${callId.take(8)} callOver=$callOver")
            } finally {
                conn.disconnect()
            }
            if (callOver) {
                handler.post { dismissDeadIncomingCall(callId) }
            }
        } catch (e: Exception) {
            Log.w("CallService", "notifyRingingViaApi failed", e)
        }
    }

    /**
     * The listener gets the snapshot taken now, even if callInfo changes before the post runs. The
     * notification is rebuilt synchronously on the calling thread.
     */
    internal fun notifyStateChanged() {
        val info = callInfo ?: return
        handler.post { listener?.onCallStateChanged(info) }
        repostCallNotification()
    }

    /**
     * A new recording session starts with fresh window counters, so the first window afterwards is
     * always logged.
     */
    private fun onCaptureRecordStart() {
        synchronized(captureHealthLock) {
            capWindowSumSquares = 0.0; capWindowPeak = 0; capWindowSamples = 0L
            capWindows = 0; capSilentWindows = 0; capMaxRms = 0.0; capMaxPeak = 0.0
            capLastSilent = null; capTransitionLines = 0
        }
        val hwAec = JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()
        val hwNs = JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()
        emitCallDiagnostic(
            "capture",
            "capture start source=MIC(1) hwAec=$hwAec hwNs=$hwNs ${audioEnvironment()}",
        )
    }

    /**
     * The summary counts windows and silent windows since the last start, with the highest RMS and
     * peak seen.
     */
    private fun onCaptureRecordStop() {
        val summary = synchronized(captureHealthLock) {
            "capture stop windows=$capWindows silent=$capSilentWindows maxRms=${
                fmt4(capMaxRms)
            } maxPeak=${fmt4(capMaxPeak)}"
        }
        emitCallDiagnostic("capture", "$summary ${audioEnvironment()}")
    }

    /**
     * Audio-health watchdog on the call-mic PCM. Logs the first window and a limited
     * number of silent/ok transitions after it.
     */
    fun onCaptureSamples(samples: JavaAudioDeviceModule.AudioSamples) {
        if (samples.audioFormat != AudioFormat.ENCODING_PCM_16BIT) return
        val data = samples.data
        var sumSq = 0.0
        var peak = 0
        var i = 0
        // An odd trailing byte is ignored.
        while (i + 1 < data.size) {
            val sample = (data[i].toInt() and 0xFF) or (data[i + 1].toInt() shl 8) // little-endian
            val magnitude = if (sample < 0) -sample else sample
            if (magnitude > peak) peak = magnitude
            sumSq += sample.toDouble() * sample.toDouble()
            i += 2
        }
        // Counts 16-bit samples across all channels, which matches windowTarget being multiplied
        // by channelCount.
        val frames = data.size / 2

        val line: String? = synchronized(captureHealthLock) {
            capWindowSumSquares += sumSq
            if (peak > capWindowPeak) capWindowPeak = peak
            capWindowSamples += frames
            // For example, 48000 Hz mono gives 96000 samples per 2 s window.
            val windowTarget = samples.sampleRate.toLong() * samples.channelCount *
                captureWindowMs / 1000
            // This return leaves onCaptureSamples itself, because synchronized is inline. The zero
            // check stops a zero sample rate from closing a window and dividing by zero.
            if (capWindowSamples < windowTarget || capWindowSamples == 0L) return
            // RMS and peak are divided by 32768 so both fall between 0 and 1.
            val rms = kotlin.math.sqrt(capWindowSumSquares / capWindowSamples.toDouble()) / 32768.0
            val peakN = capWindowPeak / 32768.0
            capWindowSumSquares = 0.0; capWindowPeak = 0; capWindowSamples = 0L
            capWindows++
            if (rms > capMaxRms) capMaxRms = rms
            if (peakN > capMaxPeak) capMaxPeak = peakN
            val silent = peakN < captureSilentPeak
            if (silent) capSilentWindows++
            val first = capLastSilent == null
            val changed = first || capLastSilent != silent
            capLastSilent = silent
            // The first window is always logged. Later windows are logged only on a silent/ok
            // change while transitions remain under the cap, and everything else yields null and
            // emits nothing.
            when {
                first -> {
                    "capture ${if (silent) "SILENT" else "ok"} rms=${fmt4(rms)} peak=${fmt4(peakN)} rate=${samples.sampleRate} ch=${samples.channelCount}"
                }
                changed && capTransitionLines < captureMaxTransitionLines -> {
                    capTransitionLines++
                    "capture ${if (silent) "SILENT" else "ok"} rms=${fmt4(rms)} peak=${fmt4(peakN)} rate=${samples.sampleRate} ch=${samples.channelCount}"
                }
                else -> null
            }
        }
        if (line != null) emitCallDiagnostic("capture", line)
    }

    /**
     * Accepts "urls" as an array or a single value, or the older "url" key, and optional username
     * and credential. A malformed entry stops parsing, and the servers already parsed are still
     * returned.
     */
    private fun parseIceServers(iceServersJson: String): List<PeerConnection.IceServer> {
        val servers = mutableListOf<PeerConnection.IceServer>()
        try {
            val jsonArray = JSONArray(iceServersJson)
            for (i in 0 until jsonArray.length()) {
                val server = jsonArray.getJSONObject(i)
                val builder = PeerConnection.IceServer.builder(mutableListOf<String>().apply {
                    if (server.has("urls")) {
                        val urls = server.get("urls")
                        if (urls is JSONArray) {
                            for (j in 0 until urls.length()) {
                                add(urls.getString(j))
                            }
                        } else {
                            add(urls.toString())
                        }
                    } else if (server.has("url")) {
                        add(server.getString("url"))
                    }
                })
                if (server.has("username")) {
                    builder.setUsername(server.getString("username"))
                }
                if (server.has("credential")) {
                    builder.setPassword(server.getString("credential"))
                }
                servers.add(builder.createIceServer())
            }
        } catch (e: Exception) {
            Log.w("CallService", "Failed to parse ICE servers", e)
        }
        return servers
    }

    /**
     * The RTT taken from remote-inbound-rtp overrides the candidate-pair value, and both are
     * converted from seconds to milliseconds. If neither yields a positive RTT the method returns
     * null without touching the RTT window or the bitrate baseline.
     */
    internal fun parseStatsReport(report: RTCStatsReport): QualitySample? {
        var rtt = -1
        var packetLoss = 0.0
        var bytesSent: Long = 0
        var timestamp = 0.0

        for (stats in report.statsMap.values) {
            val type = stats.type ?: continue
            when (type) {
                "candidate-pair" -> {
                    // A candidate pair is used only while no RTT has been found yet, so it serves
                    // as the fallback.
                    if (rtt < 0) {
                        val v = stats.members["currentRoundTripTime"] as? Number
                        if (v != null && v.toDouble() > 0) rtt = (v.toDouble() * 1000).toInt()
                    }
                }
                "remote-inbound-rtp" -> {
                    val r = stats.members["roundTripTime"] as? Number
                    if (r != null && r.toDouble() > 0) rtt = (r.toDouble() * 1000).toInt()

                    val l = stats.members["fractionLost"] as? Number
                    if (l != null) packetLoss = l.toDouble() * 100.0
                }
                "outbound-rtp" -> {
                    val b = stats.members["bytesSent"] as? Number
                    if (b != null) {
                        // With several outbound-rtp entries, such as audio and video, the last one
                        // visited sets bytesSent and timestamp.
                        bytesSent = b.toLong()
                        timestamp = stats.timestampUs
                    }
                }
            }
        }

        if (rtt < 0) return null

        rttSamples.add(rtt)
        // Keeps the newest five readings. With readings 100, 120, 140, 160, 180 and then 300, the
        // average becomes (120+140+160+180+300)/5 = 180.
        if (rttSamples.size > 5) {
            rttSamples.removeAt(0)
        }
        val avgRtt = rttSamples.average().toInt()

        var bitrateKbps = 0
        // Example: 125000 bytes at 1.0 s, then 250000 bytes at 2.0 s, gives 125000*8 / (1.0*1000)
        // = 1000 kbps. The first poll after a reset only sets the baseline.
        if (prevBytesTimestamp > 0 && timestamp > prevBytesTimestamp) {
            val deltaBytes = bytesSent - prevBytesSent
            val deltaSecs = (timestamp - prevBytesTimestamp) / 1_000_000.0
            if (deltaSecs > 0) {
                bitrateKbps = ((deltaBytes * 8) / (deltaSecs * 1000)).toInt()
            }
        }
        prevBytesSent = bytesSent
        prevBytesTimestamp = timestamp

        // Reconnecting overrides the numbers. Otherwise an average RTT of 250 ms with 1% loss
        // fails the Good test and gives Fair, and 450 ms gives Poor.
        val label = when {
            reconnecting -> "Reconnecting"
            avgRtt < 200 && packetLoss < 2.0 -> "Good"
            avgRtt < 400 && packetLoss < 5.0 -> "Fair"
            else -> "Poor"
        }

        return QualitySample(avgRtt, packetLoss, bitrateKbps, label)
    }

    /**
     * Rebuilds only the capturer and its texture helper. The video source and track stay, so the
     * track the UI and the peer already hold keeps working. It always reopens the front camera. If
     * EGL or the source is missing it returns after the old capturer is gone.
     */
    private fun recreateCapturer() {
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        val egl = eglBase ?: return
        val source = localVideoSource ?: return

        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)

        // Recreate with the front camera
        val cameraEnumerator = Camera2Enumerator(this@CallService)
        val deviceNames = cameraEnumerator.deviceNames
        var cameraName: String? = null
        for (name in deviceNames) {
            if (cameraEnumerator.isFrontFacing(name)) { cameraName = name; break }
        }

        if (cameraName != null) {
            videoCapturer = cameraEnumerator.createCapturer(cameraName, cameraEventsHandler)
            cameraIsFront = true
            videoCapturer?.initialize(surfaceTextureHelper, applicationContext, source.capturerObserver)
            videoCapturer?.startCapture(1280, 720, 30)
            Log.w("CS_CAMERA", "Camera capturer recreated and started")
            scheduleCameraVerification()
            handler.post {
                val track = localVideoTrack ?: return@post
                listener?.onLocalVideoTrackReady(track)
            }
        }
    }

    /**
     * Rebuilds the route list from connected devices. If the active route vanished, it switches to
     * a fallback. Below Android 12 a new wired headset takes over from earpiece or Bluetooth.
     * Otherwise it just reports the list.
     */
    private fun refreshAudioDevices() {
        val manager = audioManager ?: return
        val devices = mutableListOf("EARPIECE", "SPEAKER")
        var hasExternal = false
        val outputDevices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS) + manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        for (device in outputDevices) {
            when (device.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET -> {
                    hasExternal = true
                    if (!devices.contains("WIRED")) {
                        devices.add("WIRED")
                    }
                }
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> {
                    if (!devices.contains("BLUETOOTH")) {
                        devices.add("BLUETOOTH")
                    }
                }
            }
        }
        // Below Android 12 the earpiece is hidden while a wired headset is connected.
        if (hasExternal && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            devices.remove("EARPIECE")
        }
        availableAudioDevices = devices

        // The active device went away: fall back to wired below Android 12, else to the speaker
        // for video calls or when there is no earpiece, else to the earpiece.
        if (!devices.contains(activeAudioDevice)) {
            val fallback = when {
                hasExternal && Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> "WIRED"
                callInfo?.mediaKind == "video" || !devices.contains("EARPIECE") -> "SPEAKER"
                else -> "EARPIECE"
            }
            // setAudioDevice reports the device list itself, so returning here avoids a duplicate
            // callback.
            setAudioDevice(fallback, false)
            return
        }
        // Below Android 12 a wired headset takes over unless wired or speaker is already active.
        if (hasExternal && Build.VERSION.SDK_INT < Build.VERSION_CODES.S && activeAudioDevice != "WIRED" && activeAudioDevice != "SPEAKER") {
            setAudioDevice("WIRED", false)
            return
        }
        listener?.onAudioDevicesChanged(devices, activeAudioDevice)
    }

    /**
     * Callbacks are delivered on the main-looper handler. The explicit refresh after registering
     * makes the list right at once.
     */
    private fun registerAudioDeviceCallback() {
        val manager = audioManager ?: return
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                refreshAudioDevices()
            }

            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                refreshAudioDevices()
            }
        }
        audioDeviceCallback = callback
        manager.registerAudioDeviceCallback(callback, handler)
        refreshAudioDevices()
    }

    /**
     * Unregisters device callbacks first so device changes after the call no longer reroute audio,
     * then abandons focus and restores the saved mode and speakerphone state.
     */
    private fun releaseAudioFocus() {
        unregisterAudioDeviceCallback()
        audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        audioManager?.mode = previousAudioMode
        audioManager?.isSpeakerphoneOn = previousSpeakerphone
        audioFocusRequest = null
    }

    private fun releaseLocalAudio() {
        localAudioTrack?.dispose()
        localAudioTrack = null
        localAudioSource?.dispose()
        localAudioSource = null
    }

    /**
     * Full release including the factory and EGL context. It runs only from onDestroy, because
     * per-call teardown keeps the factory for the next call.
     */
    private fun releaseWebRTC() {
        peerConnection?.dispose()
        peerConnection = null
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null
        localVideoSource?.dispose()
        localVideoSource = null
        releaseLocalAudio()
        localVideoTrack?.dispose()
        localVideoTrack = null
        remoteVideoTrack = null // Not disposed
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null
    }

    /**
     * Missing or non-numeric stat members read as 0.
     */
    private fun statLong(stats: RTCStats, key: String): Long {
        return (stats.members[key] as? Number)?.toLong() ?: 0L
    }

    /** Forward the selected inbound-rtp audio report to the signaling bridge.
     *  Prefers mediaType/kind == audio; falls back to any inbound-rtp with audio fields. */
    internal fun reportInboundAudio(report: RTCStatsReport) {
        val cid = callInfo?.callId ?: return
        val entries = report.statsMap.values
        val audio = entries.firstOrNull { stat ->
            stat.type == "inbound-rtp" &&
                (stat.members["kind"] as? String == "audio" ||
                    stat.members["mediaType"] as? String == "audio")
        } ?: entries.firstOrNull { stat ->
            stat.type == "inbound-rtp" && (
                stat.members.containsKey("totalSamplesReceived") ||
                    stat.members.containsKey("concealedSamples") ||
                    stat.members.containsKey("audioLevel")
                )
        } ?: return
        val jitterMs = ((audio.members["jitter"] as? Number)?.toDouble() ?: 0.0) * 1000.0
        val audioLevel = (audio.members["audioLevel"] as? Number)?.toDouble() ?: -1.0
        val packetsReceived = statLong(audio, "packetsReceived")
        val packetsLost = statLong(audio, "packetsLost")
        val concealedSamples = statLong(audio, "concealedSamples")
        val silentConcealedSamples = statLong(audio, "silentConcealedSamples")
        val totalSamplesReceived = statLong(audio, "totalSamplesReceived")
        val bytesReceived = statLong(audio, "bytesReceived")
        handler.post {
            signalingBridge?.onInboundAudioStats(
                cid, packetsReceived, packetsLost, jitterMs,
                concealedSamples, silentConcealedSamples, totalSamplesReceived,
                audioLevel, bytesReceived
            )
        }
    }

    // Re-posts the ongoing call notification while a call is live.
    private fun repostCallNotification() {
        if (!isCallLive()) return
        try {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildForegroundNotification())
        } catch (_: Exception) {
            // Notification failures are ignored.
        }
    }

    // === Audio Focus ===
    private fun requestAudioFocus(isVideoCall: Boolean) {
        val manager = audioManager ?: return
        // Save the state before any modifications so we can restore it later.
        previousAudioMode = manager.mode
        previousSpeakerphone = manager.isSpeakerphoneOn

        manager.mode = AudioManager.MODE_IN_COMMUNICATION

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Transient gain without delayed gain means the request is answered at once. Its result is
        // not checked here; losses arrive later through audioFocusChangeListener.
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(audioFocusChangeListener, handler)
            .build()
        audioFocusRequest = focusRequest
        manager.requestAudioFocus(focusRequest)

        // Reset the manual route choice.
        userSelectedDevice = false

        // Prefer a connected external device; otherwise speaker for video, earpiece for audio.
        val btRouted = connectedExternalDevice()
        // Despite the name, the value can be "WIRED" as well as "BLUETOOTH".
        if (btRouted != null) {
            setAudioDevice(btRouted, false)
        } else {
            manager.isSpeakerphoneOn = isVideoCall
            activeAudioDevice = if (isVideoCall) "SPEAKER" else "EARPIECE"
            callInfo = callInfo?.copy(isSpeakerOn = isVideoCall)
            // Re-apply the speakerphone state later unless a device was picked or connected meanwhile.
            for (delay in longArrayOf(300L, 1000L)) {
                handler.postDelayed({
                    if (!userSelectedDevice && connectedExternalDevice() == null) {
                        manager.isSpeakerphoneOn = isVideoCall
                    }
                }, delay)
            }
        }
        // Device monitoring starts only once focus is held, and releaseAudioFocus stops it.
        registerAudioDeviceCallback()
    }

    /**
     * ICE restart: create a new offer with IceRestart set.
     */
    private fun requestIceRestart() {
        val pc = peerConnection ?: return
        val info = callInfo ?: return
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        pc.createOffer(IceRestartObserver(pc, this, info), constraints)
    }

    // Re-requests audio focus after an interruption while a call is connecting or in progress.
    private fun retryAudioFocusIfInterrupted() {
        if (!interrupted) return
        val state = callInfo?.state
        if (state != CallState.IN_CALL && state != CallState.CONNECTING) return
        val manager = audioManager ?: return
        val req = audioFocusRequest ?: return
        // A telephony call (MODE_IN_CALL) owns audio; don't contest it.
        if (manager.mode == AudioManager.MODE_IN_CALL) {
            Log.w("CallService", "audio focus retry skipped: telephony owns audio")
            return
        }
        val granted = manager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.w("CallService", "audio focus retry on foreground: granted=$granted")
        if (granted) {
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            setInterrupted(false)
        }
    }

    // Recreates the camera capturer (at most twice) when no frame arrived within 3s.
    internal fun scheduleCameraVerification() {
        cameraFirstFrameReceived = false
        handler.postDelayed({ verifyCameraFrames() }, 3000L)
    }

    /** The check scheduleCameraVerification posts 3 s ahead. */
    fun verifyCameraFrames() {
        // State guard: the call may have ended within the 3s.
        val state = callInfo?.state
        if (cameraFirstFrameReceived || state == null || state == CallState.ENDED ||
            state == CallState.IDLE
        ) return
        if (cameraRecreateCount >= 2) {
            Log.w("CS_CAMERA", "Camera still no frames after ${cameraRecreateCount} retries — giving up")
            return
        }
        cameraRecreateCount++
        Log.w("CS_CAMERA", "No frames after 3s — recreating camera capturer (attempt $cameraRecreateCount)")
        recreateCapturer()
    }

    /**
     * For accept, hangup or missed actions that find no live call. It removes the foreground
     * notification (NOTIFICATION_ID) and stops only this start command.
     */
    private fun selfHealNoLiveCall(startId: Int) {
        Log.w("CallService", "self-heal: action with no live call — clearing 7001, startId=$startId")
        stopForeground(STOP_FOREGROUND_REMOVE)
        try {
            getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
        }
        stopSelf(startId)
    }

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
        // An unchanged state does nothing, so repeated focus-loss callbacks do not send repeated
        // hold signals.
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

        // The hold is sent through withBridge, so it is queued rather than lost while no bridge is
        // attached.
        val callId = callInfo?.callId
        if (callId != null) {
            withBridge { it.onNeedEncryptedHold(callId, value, didVideoChange) }
        }
    }

    /**
     * Idempotent. The flag also changes the quality label in parseStatsReport to "Reconnecting".
     */
    internal fun setReconnecting(value: Boolean) {
        if (reconnecting == value) return
        reconnecting = value
        Log.w("CallService", "reconnecting=$value callId=${callInfo?.callId?.take(8)}")
        handler.post { listener?.onReconnectingChanged(value) }
    }

    // MARK: - Camera

    private fun startCameraPreview() {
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
        if (frontCamera != null) {
            videoCapturer = enumerator.createCapturer(frontCamera, cameraEventsHandler)
            cameraIsFront = true
            videoCapturer?.initialize(surfaceTextureHelper, applicationContext, localVideoSource!!.capturerObserver)
            videoCapturer?.startCapture(1280, 720, 30)
            cameraRecreateCount = 0
            scheduleCameraVerification()
        }
        handler.post {
            val track = localVideoTrack
            if (track != null) {
                listener?.onLocalVideoTrackReady(track)
            }
        }
    }

    // --- Foreground service ---

    private fun startForegroundForCall(mediaKind: String) {
        foregroundTypesUpgraded = false
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }

    /**
     * Removes any pending run first, so only one redrain chain exists.
     */
    private fun startRedrainPoking() {
        handler.removeCallbacks(redrainRunnable)
        handler.postDelayed(redrainRunnable, 1000L)
    }

    // MARK: - Ringback / ringtone

    // Looping 8 kHz mono 16-bit ringback tone played from one static AudioTrack.
    private fun startRingback() {
        try {
            val pcm = buildRingbackPcm()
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
                        .setSampleRate(RINGBACK_SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            track.write(pcm, 0, pcm.size)
            // A loop count of -1 repeats the whole buffer until stopRingback stops the track.
            track.setLoopPoints(0, pcm.size, -1)
            track.play()
            ringbackTrack = track
            ringbackStartedAt = System.currentTimeMillis()
            ringbackSamples = 0
            emitCallDiagnostic("ringback", "ringback start state=${track.playState} ${audioEnvironment()}")
            handler.postDelayed(ringbackSampleRunnable, RINGBACK_SAMPLE_MS)
        } catch (e: Exception) {
            Log.w("CallService", "startRingback failed: ${e.message}")
            ringbackTrack = null
            emitCallDiagnostic("ringback", "ringback start FAILED: ${e.message}")
        }
    }

    /**
     * Plays the default ringtone, looping from Android P up, and starts a vibration pattern. Each
     * part fails on its own without affecting the other.
     */
    private fun startRingtone() {
        try {
            val tone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            if (tone != null) {
                tone.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    tone.isLooping = true
                }
                tone.play()
            }
            // Assigned even when null, so stopRingtone has nothing to stop in that case.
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
            // No initial delay, 800 ms on, 600 ms off. Repeat index 0 loops the pattern until
            // stopRingtone cancels it.
            val pattern = longArrayOf(0L, 800L, 600L)
            defaultVibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } catch (e: Exception) {
            Log.w("CallService", "startVibration failed: ${e.message}")
        }
    }

    /**
     * Removes the health sampler before clearing the track, and returns early when nothing plays,
     * so repeated calls are harmless.
     */
    private fun stopRingback(reason: String) {
        handler.removeCallbacks(ringbackSampleRunnable)
        val track = ringbackTrack ?: return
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

    internal fun startStatsPolling() {
        handler.removeCallbacks(statsRunnable)
        prevBytesSent = 0L
        prevBytesTimestamp = 0.0
        rttSamples.clear()
        handler.postDelayed(statsRunnable, STATS_INTERVAL_MS)
    }

    private fun stopStatsPolling() {
        handler.removeCallbacks(statsRunnable)
    }

    // MARK: - Teardown

    private fun teardownInternal(reason: String, emitHangup: Boolean, markHandled: Boolean) {
        val info = callInfo ?: return
        if (info.state == CallState.ENDED || info.state == CallState.IDLE) return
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
        // The first frames belong to getStackTrace and teardownInternal itself, so only the
        // remaining few name real callers.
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
        // A decline of a ringing call is also reported over HTTP, in addition to the bridge
        // hangup.
        if (emitHangup && reason == "callee_declined" && info.state == CallState.INCOMING_RINGING) {
            endCallViaApi(info.callId, reason)
        }
        withBridge { it.onCallStateChanged(info.callId, "ended") }

        reconnecting = false
        interrupted = false
        mutedByInterruption = false
        videoDisabledByInterruption = false
        peerHeld = false
        peerMuted = false
        disconnectTimerStarted = false

        val ended = info.copy(state = CallState.ENDED)
        callInfo = ended
        // Called directly rather than posted, so the listener runs on the caller's thread before
        // resources are released.
        listener?.onCallStateChanged(ended)

        stopStatsPolling()
        handler.removeCallbacksAndMessages(null)
        peerConnection?.dispose()
        peerConnection = null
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

        val startId = latestStartId
        handler.postDelayed({
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }, 500L)
    }

    /**
     * Safe to call when no callback is registered.
     */
    private fun unregisterAudioDeviceCallback() {
        audioDeviceCallback?.let { cb ->
            audioManager?.unregisterAudioDeviceCallback(cb)
        }
        audioDeviceCallback = null
    }

    /**
     * The first transition to IN_CALL stamps answeredAt and connectedAt, and later transitions
     * keep the first values.
     */
    internal fun updateState(state: CallState) {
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
            // A mute made while connecting is sent again now, so the peer learns it once media
            // flows.
            if (info.isMuted) {
                withBridge { bridge -> bridge.onNeedEncryptedMute(current.callId, true) }
            }
            startStatsPolling()
            // Video tracks are handed to the listener again after 500 ms, in case the remote track
            // arrived before the UI could render it.
            handler.postDelayed({
                listener?.let { redeliverVideoTracks(it) }
            }, 500L)
        }
    }

    /**
     * Adds the microphone, and for video the camera, to the foreground service types once per
     * foreground start. It is skipped while the app has no visible window, and a refusal only
     * logs, leaving the flag false so a later foreground return can retry.
     */
    private fun upgradeForegroundServiceTypes() {
        if (foregroundTypesUpgraded) return
        val info = callInfo ?: return
        if (info.state == CallState.ENDED || info.state == CallState.IDLE || !appHasVisibleWindow()) return
        val withCamera = info.mediaKind == "video"
        val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            (if (withCamera) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildForegroundNotification(), types)
            foregroundTypesUpgraded = true
            Log.w("CS_CAMERA", "foreground types upgraded: mic + camera=$withCamera")
        } catch (e: Exception) {
            Log.w("CS_CAMERA", "foreground type upgrade refused: " + e.message)
        }
    }

    /**
     * Run a bridge callback on the main thread. While the bridge is null the
     * callback is queued.
     */
    internal fun withBridge(block: (SignalingBridge) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val bridge = signalingBridge
            if (bridge != null) {
                block(bridge)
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
        val bridge = signalingBridge
        if (bridge != null) {
            block(bridge)
        } else {
            Log.w("CallService", "Bridge null (bg), queueing event (${pendingBridgeEvents.size + 1} pending)")
            synchronized(pendingBridgeEvents) { pendingBridgeEvents.add(block) }
        }
    }

    /**
     * Two-phase accept. Without a peer connection it only records the intent and enters
     * CONNECTING. With one, it takes audio focus, attaches fresh local audio and, for video, a
     * fresh capturer to the transceivers from the offer, and creates the answer.
     */
    fun acceptCall() {
        val info = callInfo ?: return
        Logging.d("CS_VIDEO", "acceptCall: state=${info.state} mediaKind=${info.mediaKind} callId=${info.callId.take(8)} pendingAccept=$pendingAccept")
        // Runs from INCOMING_RINGING, or from CONNECTING only when a queued accept is waiting.
        if (info.state != CallState.INCOMING_RINGING && !(info.state == CallState.CONNECTING && pendingAccept)) {
            return
        }

        // The connect timeout is armed even while waiting for the offer, so a call whose offer
        // never arrives ends after 30 s.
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

        // If the factory or connection is gone, the method stops here with the call already
        // CONNECTING and the connect timeout armed.
        val factory = peerConnectionFactory ?: return
        val pc = peerConnection ?: return

        // Re-attach local audio, preferring the existing audio transceiver's sender over addTrack.
        releaseLocalAudio()
        localAudioSource = factory.createAudioSource(MediaConstraints())
        localAudioTrack = factory.createAudioTrack("audio0", localAudioSource)
        localAudioTrack?.setEnabled(true)

        var audioAttachedToTransceiver = false
        // The first audio transceiver created by the remote offer gets the track and becomes
        // send-receive. A new transceiver from addTrack is only the fallback.
        for (transceiver in pc.transceivers) {
            val mid = transceiver.mid ?: transceiver.mediaType?.name?.lowercase() ?: ""
            if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                transceiver.sender.setTrack(localAudioTrack, false)
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                audioAttachedToTransceiver = true
                Log.d("CallService", "acceptCall: attached audio to existing transceiver mid=$mid")
                break
            }
        }
        if (!audioAttachedToTransceiver) {
            Log.w("CallService", "acceptCall: no existing audio transceiver, using addTrack fallback")
            pc.addTrack(localAudioTrack, listOf("stream0"))
        }

        // Video calls restart the front camera capture and attach the local video track.
        if (info.mediaKind == "video") {
            Log.w("CS_VIDEO", "acceptCall: video setup — localVideoTrack=${localVideoTrack != null} videoCapturer=${videoCapturer != null}")

            // The capturer is always rebuilt, even after a preview. A preview source and track are
            // kept only if both exist.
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

            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
            val enumerator = Camera2Enumerator(this)
            val frontCamera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            Log.w("CS_VIDEO", "acceptCall: frontCamera=" + frontCamera)
            if (frontCamera != null) {
                videoCapturer = enumerator.createCapturer(frontCamera, cameraEventsHandler)
                cameraIsFront = true
                videoCapturer?.initialize(surfaceTextureHelper, applicationContext, localVideoSource!!.capturerObserver)
                videoCapturer?.startCapture(1280, 720, 30)
                Log.w("CS_VIDEO", "acceptCall: fresh camera capture started")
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

            handler.post { localVideoTrack?.let { listener?.onLocalVideoTrackReady(it) } }
        }

        // Any transceiver still receive-only or inactive becomes send-receive before the answer is
        // generated.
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
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (info.mediaKind == "video") "true" else "false"))

        // Passes the current snapshot, which now carries CONNECTING, or the older one if callInfo
        // was cleared meanwhile.
        pc2.createAnswer(AcceptCallAnswerObserver(pc2, this, callInfo ?: info), constraints)
    }

    /**
     * Applies the peer's answer to an outgoing call. On success it flushes the queued candidates,
     * stops ringback, moves to CONNECTING and arms the 30 s connect timeout. Failure only logs.
     */
    fun deliverAnswerSdp(callId: String, sdp: String) {
        if (callInfo?.callId != callId) return
        val pc = peerConnection ?: return

        val answerSdp = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        pc.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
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
                Log.w("CallService", "setRemoteDescription(answer) failed: " + error)
            }
        }, answerSdp)
    }

    /**
     * A null sdpMid becomes "" and a null index becomes 0. Candidates for other calls are dropped.
     */
    fun deliverIceCandidate(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {
        if (callInfo?.callId != callId) return

        val ice = IceCandidate(sdpMid ?: "", sdpMLineIndex ?: 0, candidate)
        if (!remoteDescSet) {
            pendingRemoteCandidates.add(ice)
        } else {
            peerConnection?.addIceCandidate(ice)
        }
    }

    /**
     * Returns the same binder for every bind.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Adopts the globally registered bridge when none is set. It then takes a JS timer keep-alive
     * that onDestroy releases, creates the notification channels and builds the WebRTC factory
     * before any start command is handled.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Attach the globally registered bridge if none is set yet.
        if (signalingBridge == null) setSignalingBridge(CallBridgeModule.globalBridge)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        CallJsTimerKeepAlive.acquire()

        createNotificationChannel()

        initWebRTC()
    }

    /**
     * The notification is cancelled only if this instance is still the registered one, so a
     * service that is shutting down does not remove a newer instance's notification.
     */
    override fun onDestroy() {
        stopStatsPolling()
        handler.removeCallbacksAndMessages(null)
        releaseWebRTC()
        releaseAudioFocus()
        // Drop any queued bridge events.
        synchronized(pendingBridgeEvents) { pendingBridgeEvents.clear() }
        // Remove the call notification explicitly.
        if (instance === this) {
            try {
                val nm = getSystemService(NotificationManager::class.java)
                nm.cancel(NOTIFICATION_ID)
            } catch (_: Exception) {}
        }
        instance = null
        CallJsTimerKeepAlive.release()
        super.onDestroy()
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        when (intent?.action) {
            ACTION_START_OUTGOING -> handleStartOutgoing(intent)
            ACTION_START_INCOMING -> {
                handleStartIncoming(intent)
                // An offer queued before callInfo was set is flushed only if its callId
                // matches this call; otherwise it is dropped.
                val pending = pendingOffer
                pendingOffer = null
                if (pending != null) {
                    val myCallId = callInfo?.callId
                    if (pending.callId == myCallId) {
                        Log.d("CallService", "Flushing pending offer callId=${pending.callId}")
                        handler.post { deliverOfferSdp(pending.callId, pending.sdp, pending.iceServersJson) }
                    } else {
                        Log.d("CallService", "Discarding stale pendingOffer callId=${pending.callId} currentCallId=$myCallId")
                    }
                }
            }
            ACTION_ACCEPT -> {
                // Nothing to act on without a live call.
                if (!isCallLive()) { selfHealNoLiveCall(startId); return START_NOT_STICKY }
                acceptCall()
            }
            ACTION_HANGUP -> {
                if (!isCallLive()) { selfHealNoLiveCall(startId); return START_NOT_STICKY }
                // Hanging up a ringing call counts as a decline. Any other live state counts as
                // hanging up.
                val reason = if (callInfo?.state == CallState.INCOMING_RINGING) "callee_declined" else "caller_hangup"
                hangup(reason)
            }
            ACTION_MISSED -> {
                // Only a ringing call with the same callId is treated as missed.
                if (!isCallLive()) { selfHealNoLiveCall(startId); return START_NOT_STICKY }
                // A missed action for a different call, or for a call already connecting or in
                // progress, is ignored.
                val callId = intent?.getStringExtra("callId") ?: ""
                val liveCallId = callInfo?.callId
                if (liveCallId != callId) {
                    return START_NOT_STICKY
                }
                val liveState = callInfo?.state
                if (liveState == CallState.IN_CALL || liveState == CallState.CONNECTING) {
                    Logging.d("CallService", "ACTION_MISSED ignored: call already $liveState")
                    return START_NOT_STICKY
                }
                hangup("missed")
            }
            ACTION_REMOTE_ABORT -> {
                val callId = intent?.getStringExtra("callId") ?: ""
                val reason = intent?.getStringExtra("reason") ?: "caller_hangup"
                val liveCallId = callInfo?.callId
                val liveState = callInfo?.state
                // The abort ends the matching live call without sending a hangup. With no live
                // call the service stops for this start id, and an abort for another call id is
                // ignored.
                if (liveCallId == callId && liveState != CallState.ENDED && liveState != CallState.IDLE) {
                    Log.w("CallService", "REMOTE_ABORT callId=$callId reason=$reason state=$liveState")
                    remoteAbort(reason)
                } else if (liveState == CallState.ENDED || liveState == CallState.IDLE || liveCallId == null) {
                    // No live call to abort: just stop the service.
                    Log.w("CallService", "REMOTE_ABORT no-op (no live call), stopping service")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(startId)
                } else {
                    // Abort for a different call. Drop it.
                    Log.w("CallService", "REMOTE_ABORT ignored: stale callId=$callId current=$liveCallId")
                }
            }
        }
        return START_NOT_STICKY
    }

    // ── Public API ──

    fun getSignalingBridge(): SignalingBridge? = signalingBridge

    fun getEglBaseContext(): EglBase.Context? = eglBase?.eglBaseContext

    fun isCameraFront(): Boolean = cameraIsFront

    fun isInterrupted(): Boolean = interrupted

    fun isPeerHeld(): Boolean = peerHeld

    fun isPeerMuted(): Boolean = peerMuted

    fun isReconnecting(): Boolean = reconnecting

    /**
     * Applies a remote SDP offer. While no call is set up yet the offer is kept
     * as the pending offer and flushed when the incoming call starts.
     */
    fun deliverOfferSdp(callId: String, sdp: String, iceServersJson: String) {
        val info = callInfo
        val incomingMatch = info?.callId == callId
        Log.d("CallService", "deliverOfferSdp: incoming callId=$callId myCallId=${info?.callId} match=$incomingMatch state=${info?.state}")
        if (info == null) {
            Log.d("CallService", "deliverOfferSdp: callInfo null, queueing as pendingOffer")
            pendingOffer = PendingOfferData(callId, sdp, iceServersJson)
            return
        }
        if (info.callId != callId) {
            // A still-ringing call without a peer connection takes the offer's callId.
            if (info.state == CallState.INCOMING_RINGING && peerConnection == null) {
                Log.w("CallService", "deliverOfferSdp: callId mismatch but accepting (envelope authoritative). FCM=${info.callId} offer=$callId")
                callInfo = info.copy(callId = callId)
            } else {
                Log.w("CallService", "deliverOfferSdp: callId mismatch! Ignoring. incoming=$callId mine=${info.callId}")
                return
            }
        }
        if (peerConnection != null) {
            Logging.d("CallService", "deliverOfferSdp: PeerConnection already exists, ignoring duplicate offer")
            return
        }
        createPeerConnection(iceServersJson)
        Log.d("CallService", "deliverOfferSdp: peerConnection created=${peerConnection != null}")
        // createPeerConnection may leave no peer connection behind.
        val pc = peerConnection ?: return
        val sessionDesc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        pc.setRemoteDescription(DeliverOfferSdpObserver(this, pc), sessionDesc)
    }

    /**
     * Local end: sends the encrypted hangup and marks the call handled in CallNotificationHelper.
     */
    fun hangup(reason: String) {
        teardownInternal(reason, true, true)
    }

    /**
     * Peer-initiated end: no hangup is echoed and the call is not marked handled.
     */
    fun remoteAbort(reason: String) {
        teardownInternal(reason, false, false)
    }

    /**
     * Calls the target directly, so callers choose the thread. Tracks that are still null are
     * skipped.
     */
    fun redeliverVideoTracks(target: CallServiceListener) {
        localVideoTrack?.let { target.onLocalVideoTrackReady(it) }
        remoteVideoTrack?.let { target.onRemoteVideoTrackReady(it) }
    }

    /**
     * Every route first clears pending "sco_retry" runnables, then sets speakerphone, SCO and,
     * from Android 12, the communication device for the chosen route. isSpeakerOn in the snapshot
     * follows the route, and the listener gets both the new state and the device list. For
     * example, setSpeakerOn(true) ends here with "SPEAKER", speakerphone on and userSelectedDevice
     * set.
     */
    fun setAudioDevice(deviceType: String, userSelected: Boolean = false) {
        val am = audioManager ?: return
        if (userSelected) userSelectedDevice = true
        activeAudioDevice = deviceType
        handler.removeCallbacksAndMessages("sco_retry")

        val sdk = Build.VERSION.SDK_INT
        Log.w("CallService", "setAudioDevice: $deviceType SDK=$sdk sco=${am.isBluetoothScoOn}")

        when (deviceType) {
            "BLUETOOTH" -> {
                am.setSpeakerphoneOn(false)
                // On Android 12 and later the communication device is cleared before SCO is
                // started, so an earlier earpiece selection does not keep audio away from
                // Bluetooth.
                if (sdk >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice()
                    am.startBluetoothSco()
                    am.setBluetoothScoOn(true)
                } else {
                    am.startBluetoothSco()
                    am.setBluetoothScoOn(true)
                    // Below Android 12, follow-up runnables are queued at 500, 1200 and 2500 ms
                    // under the "sco_retry" token.
                    for (delay in longArrayOf(500, 1200, 2500)) {
                        handler.postAtTime(CallServiceAudioRunnable(this, am, 1), "sco_retry", SystemClock.uptimeMillis() + delay)
                    }
                }
                callInfo = callInfo?.copy(isSpeakerOn = false)
            }
            "WIRED" -> {
                if (sdk >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                am.setBluetoothScoOn(false)
                am.stopBluetoothSco()
                am.setSpeakerphoneOn(false)
                callInfo = callInfo?.copy(isSpeakerOn = false)
            }
            "SPEAKER" -> {
                if (sdk >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                am.setBluetoothScoOn(false)
                am.stopBluetoothSco()
                am.setSpeakerphoneOn(true)
                callInfo = callInfo?.copy(isSpeakerOn = true)
            }
            "EARPIECE" -> {
                am.setSpeakerphoneOn(false)
                if (sdk >= Build.VERSION_CODES.S) {
                    am.setBluetoothScoOn(false)
                    am.stopBluetoothSco()
                    // Prefers the earpiece listed among communication devices and falls back to
                    // any earpiece output. Without one, the communication device is left
                    // unchanged.
                    val earpiece = am.availableCommunicationDevices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    } ?: am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    }
                    if (earpiece != null) am.setCommunicationDevice(earpiece)
                } else {
                    am.setBluetoothScoOn(false)
                    am.stopBluetoothSco()
                    am.mode = AudioManager.MODE_IN_COMMUNICATION

                    // Re-check the route a few times after the mode change.
                    for (delay in longArrayOf(300, 800, 1500)) {
                        handler.postAtTime(
                            CallServiceAudioRunnable(this, am, 0), "sco_retry", SystemClock.uptimeMillis() + delay
                        )
                    }
                }
                callInfo = callInfo?.copy(isSpeakerOn = false)
            }
        }

        notifyStateChanged()
        listener?.onAudioDevicesChanged(availableAudioDevices, activeAudioDevice)
    }

    /**
     * Only connecting or in-progress video calls with the camera on are paused. Remote video and
     * audio keep running.
     */
    fun onActivityBackground() {
        activityWasBackgrounded = true
        val state = callInfo?.state
        if (state == CallState.CONNECTING || state == CallState.IN_CALL) {
            // Only pause the local camera; remote video keeps playing.
            if (callInfo?.mediaKind == "video" && callInfo?.isCameraOn == true) {
                videoDisabledByBackground = true
                setCameraOn(false, false)
                Log.w("CS_CAMERA", "backgrounded: local video paused")
            }
        }
    }

    /**
     * Called when the call screen returns to the foreground. Always retries audio
     * focus if it was interrupted.
     */
    fun onActivityForeground() {
        // Re-promote foreground service types.
        upgradeForegroundServiceTypes()
        retryAudioFocusIfInterrupted()
        if (activityWasBackgrounded) {
            activityWasBackgrounded = false
            val state = callInfo?.state
            if (state != CallState.ENDED && state != CallState.IDLE && callInfo?.mediaKind == "video") {
                // Hand the current tracks to the listener again.
                listener?.let { redeliverVideoTracks(it) }

                // Restore the camera only when the background pause turned it off.
                if (videoDisabledByBackground) {
                    videoDisabledByBackground = false
                    if (interrupted) {
                        // Still interrupted: keep local video paused.
                        videoDisabledByInterruption = true
                        Log.w("CS_CAMERA", "foreground return: still interrupted — video stays paused")
                    } else {
                        setCameraOn(true, false)
                        Log.w("CS_CAMERA", "foreground return: local video resumed")
                    }
                }

                // Recreate the capturer if this call has not produced a camera frame yet.
                if (!cameraFirstFrameReceived) {
                    Log.w("CS_CAMERA", "foreground return: camera not producing — recreating capturer")
                    cameraRecreateCount = 0
                    recreateCapturer()
                }
            }
        }
    }

    /**
     * Reposting switches a ringing call between the rich heads-up and the quiet notification.
     * Nothing happens when visibility is unchanged.
     */
    fun setCallScreenVisible(visible: Boolean) {
        if (callScreenVisible == visible) return
        callScreenVisible = visible
        repostCallNotification()
    }

    /**
     * By default clears both automatic-pause flags, so a user toggle is never undone later by an
     * interruption or background restore. Internal callers pass false to keep them.
     */
    fun setCameraOn(on: Boolean, clearInterruptionFlags: Boolean = true) {
        if (clearInterruptionFlags) {
            videoDisabledByInterruption = false
            videoDisabledByBackground = false
        }
        // Camera toggle only enables or disables the local track.
        localVideoTrack?.setEnabled(on)
        callInfo = callInfo?.copy(isCameraOn = on)
        notifyStateChanged()
    }

    /** Toggle microphone. */
    fun setMicMuted(muted: Boolean, userInitiated: Boolean) {
        if (userInitiated) mutedByInterruption = false
        val changed = callInfo?.isMuted != muted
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
        // Idempotent. The state notification lets the ongoing notification and UI refresh.
        if (peerHeld == held) return
        peerHeld = held
        Log.w("CallService", "peerHeld=$held callId=${callInfo?.callId?.take(8)}")
        notifyStateChanged()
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
        // Idempotent, like setPeerHeld.
        if (peerMuted == muted) return
        peerMuted = muted
        Log.w("CallService", "peerMuted=$muted callId=${callInfo?.callId?.take(8)}")
        notifyStateChanged()
        handler.post {
            listener?.onPeerMutedChanged(muted)
        }
    }

    /**
     * Attaching a bridge replays every queued event on the calling thread.
     */
    fun setSignalingBridge(bridge: SignalingBridge?) {
        signalingBridge = bridge
        if (bridge != null) flushPendingBridgeEvents()
    }

    /**
     * Counts as a user choice, which stops requestAudioFocus's delayed speakerphone re-apply.
     */
    fun setSpeakerOn(on: Boolean) {
        setAudioDevice(if (on) "SPEAKER" else "EARPIECE", true)
    }

    /** Front/back camera flip. */
    fun switchCamera() {
        videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(frontCamera: Boolean) {
                cameraIsFront = frontCamera
                listener?.onCameraSwitched(frontCamera)
            }
            override fun onCameraSwitchError(error: String?) {
                Log.e("CS_VIDEO", "switchCamera failed: $error")
            }
        })
    }

    /**
     * Ignores empty or unchanged URLs. The listener is called directly, and the notification is
     * not rebuilt.
     */
    fun updatePeerPhoto(photoUrl: String) {
        val info = callInfo ?: return

        if (photoUrl.isEmpty()) {
            return
        }
        if (photoUrl == info.avatarUrl) {
            return
        }

        callInfo = info.copy(avatarUrl = photoUrl)

        listener?.onCallStateChanged(callInfo!!)
    }

    companion object {
        private const val TAG = "CallService"
        internal const val NOTIF_CHANNEL_ID = "call_service_channel"
        internal const val NOTIF_CHANNEL_INCOMING_ID = "call_service_incoming"
        /**
         * Same string as ACTION_HANGUP, so notification hangups take the ACTION_HANGUP path in
         * onStartCommand.
         */
        internal const val ACTION_HANGUP_FROM_NOTIF = "com.renravo.call.HANGUP"

        /**
         * Used by checkIceStuck: 6 s of ICE checking counts as stuck.
         */
        internal const val ICE_STUCK_MS = 6_000L
        const val ACTION_ACCEPT = "com.renravo.call.ACCEPT"
        const val ACTION_HANGUP = "com.renravo.call.HANGUP"
        const val ACTION_MISSED = "com.renravo.call.MISSED"
        const val ACTION_REMOTE_ABORT = "com.renravo.call.REMOTE_ABORT"
        const val ACTION_START_INCOMING = "com.renravo.call.START_INCOMING"
        const val ACTION_START_OUTGOING = "com.renravo.call.START_OUTGOING"
        const val CHANNEL_ID = "call_service_channel"
        /**
         * A call still CONNECTING 30 s after armConnectTimeout is hung up with "network_failure".
         */
        private const val CONNECT_TIMEOUT_MS = 30000L
        private const val CONNECT_TIMEOUT_TOKEN = "connect-timeout"
        private const val ICE_RECONNECT_TIMEOUT_MS = 90000L
        private const val ICE_STUCK_THRESHOLD_MS = 6000L
        const val INCOMING_CHANNEL_ID = "call_service_incoming"
        /**
         * At most two ICE restarts per peer connection.
         */
        private const val MAX_ICE_RESTARTS = 2
        /**
         * Shared by startForeground, the reposts and the cancels, so all of them address one
         * notification.
         */
        const val NOTIFICATION_ID = 7001
        /**
         * Length of the reconnect window armed by enterReconnectWindow.
         */
        private const val RECONNECT_WINDOW_MS = 90000L
        /**
         * The ringback tone is built from these values: 8000 Hz sampling, 425 Hz frequency and
         * peak amplitude 8000.
         */
        private const val RINGBACK_AMPLITUDE = 8000.0
        private const val RINGBACK_FREQ_HZ = 425.0
        private const val RINGBACK_OFF_MS = 4000
        private const val RINGBACK_ON_MS = 1000
        private const val RINGBACK_RAMP_MS = 10
        /**
         * Ringback health is logged every 2 s for at most 15 lines.
         */
        private const val RINGBACK_SAMPLE_MAX = 15
        private const val RINGBACK_SAMPLE_MS = 2000L
        private const val RINGBACK_SAMPLE_RATE = 8000
        /**
         * Unanswered incoming and outgoing calls end after 45 s.
         */
        private const val RING_TIMEOUT_MS = 45000L
        /**
         * Delay before the first stats poll after startStatsPolling.
         */
        internal const val STATS_INTERVAL_MS = 1000L

        /**
         * Process-wide because PeerConnectionFactory.initialize is global. It survives service
         * restarts in the same process.
         */
        private var factoryInitialized: Boolean = false

        /**
         * Offer parked by deliverOfferSdp while no call exists. It is flushed by onStartCommand
         * after an incoming start with the same callId, and cleared by teardown and dismissal.
         */
        data class PendingOfferData(
            val callId: String,
            val sdp: String,
            val iceServersJson: String,
        )
        /**
         * Set in onCreate and cleared in onDestroy, so other components can reach the running
         * service.
         */
        @Volatile
        var instance: CallService? = null
            private set

        /**
         * Lives in the companion, so a parked offer outlives the service instance that stored it
         * within the process.
         */
        @Volatile
        var pendingOffer: PendingOfferData? = null

        // With the earpiece selected, turns Bluetooth SCO and the speakerphone off.
        @JvmStatic
        fun routeToEarpiece(service: CallService, manager: AudioManager) {
            if (service.activeAudioDevice == "EARPIECE") {
                manager.isBluetoothScoOn = false
                manager.stopBluetoothSco()
                manager.isSpeakerphoneOn = false
            }
        }

        // With Bluetooth selected, starts SCO if it is not on yet.
        @JvmStatic
        fun enableBluetoothSco(service: CallService, manager: AudioManager) {
            if (service.activeAudioDevice == "BLUETOOTH" && !manager.isBluetoothScoOn) {
                manager.startBluetoothSco()
                manager.isBluetoothScoOn = true
            }
        }
    }
}
