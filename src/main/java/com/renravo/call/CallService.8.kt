package com.renravo.call

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

class CallService : Service() {

    private val binder = LocalBinder()

    var listener: CallServiceListener? = null
    var callInfo: CallInfo? = null
        private set
    /**
     * These flags are volatile because their getters may be called from threads other than main.
     */
    @Volatile private var peerMuted = false
    @Volatile private var peerHeld = false
    @Volatile private var interrupted = false
    @Volatile private var reconnecting = false
    @Volatile private var cameraIsFront = true
    @Volatile private var callScreenVisible = false

    internal val handler = Handler(Looper.getMainLooper())

    // Bridge events waiting for a signaling bridge; guarded by its own lock.
    private val pendingBridgeEvents = ArrayList<(SignalingBridge) -> Unit>()
    private var activityWasBackgrounded = false
    private var videoDisabledByBackground = false
    private var videoDisabledByInterruption = false

    // WebRTC objects
    internal var peerConnection: PeerConnection? = null
    internal var localVideoTrack: VideoTrack? = null
    internal var remoteVideoTrack: VideoTrack? = null
    private var eglBase: EglBase? = null
    internal var cameraFirstFrameReceived = false

    private var audioManager: AudioManager? = null

    /**
     * This records the id of the most recent start command.
     */
    private var latestStartId = 0

    // Audio device management
    var availableAudioDevices = listOf("EARPIECE", "SPEAKER")
        private set
    var activeAudioDevice = "EARPIECE"
        private set

    // Set once the user explicitly picks an audio device.
    private var userSelectedDevice = false

    @Volatile
    private var signalingBridge: SignalingBridge? = null

    // Capturer recreation counter, reset on foreground return
    private var cameraRecreateCount = 0

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Attach the globally registered bridge if none is set yet.
        if (signalingBridge == null) setSignalingBridge(CallBridgeModule.getGlobalBridge())
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        CallJsTimerKeepAlive.acquire()

        createNotificationChannel()

        initWebRTC()
    }

    override fun onDestroy() {
        stopStatsPolling()
        // A null token drops every pending main-thread post, including delayed audio route checks
        // and a pending offer flush.
        handler.removeCallbacksAndMessages(null)
        releaseWebRTC()
        releaseAudioFocus()
        // Drop any queued bridge events.
        synchronized(pendingBridgeEvents) { pendingBridgeEvents.clear() }
        // Remove the call notification explicitly.
        if (instance === this) {
            try {
                val nm = getSystemService(NotificationManager::class.java)
                nm.cancel(7001)
            } catch (_: Exception) {}
        }
        instance = null
        CallJsTimerKeepAlive.release()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        when (intent?.action) {
            "com.renravo.call.START_OUTGOING" -> handleStartOutgoing(intent)
            "com.renravo.call.START_INCOMING" -> {
                handleStartIncoming(intent)
                // An offer queued before callInfo was set is flushed only if its callId
                // matches this call; otherwise it is dropped.
                val pending = pendingOffer
                // pendingOffer is cleared before the callId check, so a queued offer is used at
                // most once: it is either flushed or dropped, never kept for a later call.
                pendingOffer = null
                if (pending != null) {
                    val myCallId = callInfo?.callId
                    if (pending.callId == myCallId) {
                        Log.d("CallService", "Flushing pending offer callId=${pending.callId}")
                        // The flush is posted to the main looper rather than called inline, so it
                        // runs after the rest of this start command has finished.
                        handler.post { deliverOfferSdp(pending.callId, pending.sdp, pending.iceServersJson) }
                    } else {
                        Log.d("CallService", "Discarding stale pendingOffer callId=${pending.callId} currentCallId=$myCallId")
                    }
                }
            }
            "com.renravo.call.ACCEPT" -> {
                // Nothing to act on without a live call.
                if (!isCallLive()) { selfHealNoLiveCall(startId); return START_NOT_STICKY }
                acceptCall()
            }
            "com.renravo.call.HANGUP" -> {
                if (!isCallLive()) { selfHealNoLiveCall(startId); return START_NOT_STICKY }
                // Hanging up while still ringing incoming is reported as a decline; every other
                // state is reported as a caller hangup.
                val reason = if (callInfo?.state == CallState.INCOMING_RINGING) "callee_declined" else "caller_hangup"
                hangup(reason)
            }
            "com.renravo.call.MISSED" -> {
                // Only a ringing call with the same callId is treated as missed.
                if (!isCallLive()) { selfHealNoLiveCall(startId); return START_NOT_STICKY }
                val callId = intent?.getStringExtra("callId") ?: ""
                val liveCallId = callInfo?.callId
                // A MISSED intent for a different call is ignored, and the live call keeps
                // running.
                if (liveCallId != callId) {
                    return START_NOT_STICKY
                }
                val liveState = callInfo?.state
                // A call that is already connecting or connected is never treated as missed.
                if (liveState == CallState.IN_CALL || liveState == CallState.CONNECTING) {
                    Logging.d("CallService", "ACTION_MISSED ignored: call already $liveState")
                    return START_NOT_STICKY
                }
                hangup("missed")
            }
            "com.renravo.call.REMOTE_ABORT" -> {
                val callId = intent?.getStringExtra("callId") ?: ""
                val reason = intent?.getStringExtra("reason") ?: "caller_hangup"
                val liveCallId = callInfo?.callId
                val liveState = callInfo?.state
                // An abort acts only on the same callId and only while the call is neither ENDED
                // nor IDLE. An abort for another live call is ignored without stopping the
                // service.
                if (liveCallId == callId && liveState != CallState.ENDED && liveState != CallState.IDLE) {
                    Log.w("CallService", "REMOTE_ABORT callId=$callId reason=$reason state=$liveState")
                    remoteAbort(reason)
                } else if (liveState == CallState.ENDED || liveState == CallState.IDLE || liveCallId == null) {
                    // No live call to abort: just stop the service.
                    Log.w("CallService", "REMOTE_ABORT no-op (no live call), stopping service")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    // stopSelf(startId) stops the service only if no newer start command has
                    // arrived since this one.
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
            // Only one offer is held, and a newer offer overwrites an older one. It is stored in
            // the companion, so it outlives this service instance.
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
        // A second offer for the same call is ignored once a peer connection exists.
        if (peerConnection != null) {
            Logging.d("CallService", "deliverOfferSdp: PeerConnection already exists, ignoring duplicate offer")
            return
        }
        createPeerConnection(iceServersJson)
        Log.d("CallService", "deliverOfferSdp: peerConnection created=${peerConnection != null}")
        // createPeerConnection may leave no peer connection behind.
        val pc = peerConnection ?: return
        val sessionDesc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        pc.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                pc.createAnswer(object : SimpleSdpObserver() {
                    override fun onCreateSuccess(answer: SessionDescription?) {
                        answer ?: return
                        // setLocalDescription is not awaited; the answer is handed to the bridge
                        // right after it is requested.
                        pc.setLocalDescription(SimpleSdpObserver(), answer)
                        // callInfo is read when the answer is created, not when the offer arrived,
                        // so a callId rewritten above is used. If callInfo has been cleared by
                        // then, the answer is never sent.
                        val currentCallId = callInfo?.callId ?: return
                        signalingBridge?.onNeedEncryptedAnswer(currentCallId, answer.description)
                    }
                }, MediaConstraints())
            }
        }, sessionDesc)
    }

    // ── Signaling bridge interface ──

    interface SignalingBridge {
        fun onNeedEncryptedOffer(callId: String, sdp: String)
        fun onNeedEncryptedAnswer(callId: String, sdp: String)
        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?)
        fun onNeedEncryptedHangup(callId: String, reason: String)
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        fun onNeedEncryptedHold(callId: String, held: Boolean, renegotiate: Boolean)
        fun onCallDiagnostic(callId: String, message: String)
        fun onCallStateChanged(callId: String, state: String)
        fun onInboundAudioStats(
            callId: String,
            packetsReceived: Long,
            packetsLost: Long,
            jitterSeconds: Double,
            bytesReceived: Long,
            packetsDiscarded: Long,
            concealedSamples: Long,
            audioLevel: Double,
            totalAudioSamples: Long,
        )
    }

    // ── Listener interface ──

    interface CallServiceListener {
        fun onAudioDevicesChanged(devices: List<String>, activeDevice: String)
        fun onCallStateChanged(callInfo: CallInfo)
        fun onCameraSwitched(isFront: Boolean)
        fun onError(message: String)
        fun onLocalVideoTrackReady(track: VideoTrack)
        fun onRemoteVideoTrackReady(track: VideoTrack)
        fun onPeerMutedChanged(muted: Boolean)
        fun onPeerHeldChanged(held: Boolean)
        fun onInterruptedChanged(interrupted: Boolean)
        fun onReconnectingChanged(reconnecting: Boolean)
        fun onQualityUpdate(sample: QualitySample)
    }

    enum class CallState {
        IDLE, INCOMING_RINGING, OUTGOING_RINGING, CONNECTING, IN_CALL, ENDED
    }

    fun hangup(reason: String) {
        // hangup and remoteAbort share teardownInternal and differ only in its two boolean flags.
        teardownInternal(reason, true, true)
    }

    fun remoteAbort(reason: String) {
        teardownInternal(reason, false, false)
    }

    /**
     * Only tracks that already exist are handed over; a null track is skipped silently.
     */
    fun redeliverVideoTracks(l: CallServiceListener) {
        localVideoTrack?.let { l.onLocalVideoTrackReady(it) }
        remoteVideoTrack?.let { l.onRemoteVideoTrackReady(it) }
    }

    fun setAudioDevice(deviceType: String, userSelected: Boolean = false) {
        val am = audioManager ?: return
        // This flag is only ever raised here, never lowered.
        if (userSelected) userSelectedDevice = true
        activeAudioDevice = deviceType
        handler.removeCallbacksAndMessages("sco_retry")

        val sdk = Build.VERSION.SDK_INT
        Log.w("CallService", "setAudioDevice: $deviceType SDK=$sdk sco=${am.isBluetoothScoOn}")

        when (deviceType) {
            "BLUETOOTH" -> {
                am.setSpeakerphoneOn(false)
                if (sdk >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice()
                    am.startBluetoothSco()
                    am.setBluetoothScoOn(true)
                } else {
                    am.startBluetoothSco()
                    am.setBluetoothScoOn(true)
                    // Before Android S, three CallServiceAudioRunnable checks are scheduled, at
                    // 500, 1200 and 2500 ms after this call.
                    for (delay in longArrayOf(500, 1200, 2500)) {
                        handler.postDelayed(CallServiceAudioRunnable(this, am, 1), delay)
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
                    // Communication devices are tried first, then plain outputs. If neither has a
                    // built-in earpiece, no device is set, but activeAudioDevice still reads
                    // EARPIECE.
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
                        handler.postDelayed(
                            CallServiceAudioRunnable(this, am, 0), delay
                        )
                    }
                }
                callInfo = callInfo?.copy(isSpeakerOn = false)
            }
        }

        notifyStateChanged()
        listener?.onAudioDevicesChanged(availableAudioDevices, activeAudioDevice)
    }

    fun onActivityBackground() {
        activityWasBackgrounded = true
        val state = callInfo?.state
        // Only CONNECTING and IN_CALL pause the camera, and only for a video call whose camera is
        // on.
        if (state == CallState.CONNECTING || state == CallState.IN_CALL) {
            // Only pause the local camera; remote video keeps playing.
            if (callInfo?.mediaKind == "video" && callInfo?.isCameraOn == true) {
                videoDisabledByBackground = true
                // Passing false keeps videoDisabledByBackground set, so the foreground return
                // knows this pause was automatic.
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
        // The flag is consumed here, so track redelivery and camera restore run once per
        // background trip.
        if (activityWasBackgrounded) {
            activityWasBackgrounded = false
            val state = callInfo?.state
            if (state != CallState.ENDED && state != CallState.IDLE && callInfo?.mediaKind == "video") {
                // Hand the current tracks to the listener again.
                listener?.let { redeliverVideoTracks(it) }

                // Restore the camera only when the background pause turned it off.
                if (videoDisabledByBackground) {
                    videoDisabledByBackground = false
                    // If the call is still interrupted, restoring the camera is handed over to the
                    // interruption flag instead of being done here.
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
                    // The recreate counter starts from zero on each foreground return that finds
                    // no camera frame yet.
                    cameraRecreateCount = 0
                    recreateCapturer()
                }
            }
        }
    }

    fun setCallScreenVisible(visible: Boolean) {
        // Repeating the same visibility does not repost the notification.
        if (callScreenVisible == visible) return
        callScreenVisible = visible
        repostCallNotification()
    }

    fun setCameraOn(on: Boolean, clearInterruptionFlags: Boolean = true) {
        // A caller-driven toggle clears both automatic-pause flags. Otherwise a later foreground
        // return could turn the camera back on against that choice.
        if (clearInterruptionFlags) {
            videoDisabledByInterruption = false
            videoDisabledByBackground = false
        }
        // Camera toggle only enables or disables the local track.
        localVideoTrack?.setEnabled(on)
        callInfo = callInfo?.copy(isCameraOn = on)
        notifyStateChanged()
    }

    companion object {

        @Volatile
        private var instance: CallService? = null

        /**
         * Volatile because offers and start commands may touch this from different threads.
         */
        @Volatile
        private var pendingOffer: PendingOfferData? = null
    }

}
