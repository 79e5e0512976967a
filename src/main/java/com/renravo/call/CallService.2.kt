package com.renravo.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.renravo.CallNotificationHelper
import com.renravo.R
import kotlin.math.sin
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import util.CallIdFormatter

class CallService : Service() {

    companion object {
        private const val TAG = "CallService"
        internal const val NOTIF_CHANNEL_ID = "call_service_channel"
        internal const val NOTIF_CHANNEL_INCOMING_ID = "call_service_incoming"
        internal const val ACTION_HANGUP_FROM_NOTIF = "com.renravo.call.HANGUP"

        private const val ICE_STUCK_MS = 6_000L
        private const val MAX_ICE_RESTARTS = 2

        /**
         * Held in the companion, so it is shared by every instance in the process and is not tied
         * to a single service object.
         */
        @Volatile private var pendingOffer: PendingOfferData? = null
    }

    interface CallServiceListener {
        fun onAudioDevicesChanged(devices: List<String>, activeDevice: String?)
        fun onCallStateChanged(info: CallInfo)
        fun onCameraSwitched(frontFacing: Boolean)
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

    /** Bridge for call events that have to go out over signaling. */
    interface SignalingBridge {
        fun onNeedEncryptedOffer(callId: String, plaintextSdp: String)
        fun onNeedEncryptedAnswer(callId: String, plaintextSdp: String)
        fun onNeedEncryptedIce(callId: String, encryptedPayload: String, candidateMeta: String?, sdpMLineIndex: Int?)
        fun onCallStateChanged(callId: String, state: String)
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        fun onNeedEncryptedHold(callId: String, held: Boolean, supported: Boolean)
        fun onNeedEncryptedHangup(callId: String, reason: String)
        fun onCallDiagnostic(callId: String, message: String)
        fun onInboundAudioStats(
            callId: String,
            packetsReceived: Long,
            bytesReceived: Long,
            jitterSeconds: Double,
            packetsLost: Long,
            concealedSamples: Long,
            concealmentEvents: Long,
            audioLevel: Double,
            totalAudioEnergy: Long,
        )
    }

    @Volatile private var signalingBridge: SignalingBridge? = null
    private var listener: CallServiceListener? = null

    @Volatile private var callScreenVisible = false

    @Volatile private var reconnecting = false
    @Volatile private var interrupted = false
    private var mutedByInterruption = false
    private var videoDisabledByInterruption = false
    @Volatile private var peerHeld = false
    @Volatile private var peerMuted = false

    /**
     * Posted work runs on the main thread, which the unsynchronized fields rely on.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var callInfo: CallInfo? = null

    private var latestStartId: Int = 0

    private var audioManager: AudioManager? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var localVideoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var pendingAccept = false

    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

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
                    " screenVisible=$callScreenVisible activityExists=${CallActivity.getActiveInstance() != null}" +
                    " call=${CallIdFormatter.format(8, info.callId)}"
            )
            // When the call screen is already showing, the ringing call falls through to the quiet
            // ongoing notification, which still carries Accept and Decline actions.
            if (!callScreenVisible) {
                return buildIncomingCallNotification(info)
            }
        }

        val statusText = when (info?.state) {
            // "Paused" is shown only when an interruption is active and the call is also muted.
            CallState.IN_CALL -> if (interrupted && info?.isMuted == true) "Paused" else "In call"
            CallState.INCOMING_RINGING -> CallNotificationHelper.incomingCallLabel(info?.mediaKind)
            CallState.OUTGOING_RINGING -> "Calling\u2026"
            CallState.CONNECTING -> "Connecting\u2026"
            else -> "Call"
        }

        val hangupIntent = Intent(this, CallService::class.java).apply {
            action = ACTION_HANGUP_FROM_NOTIF
        }
        // Request code 0 keeps this PendingIntent separate from the Decline intent (7003) built
        // for the rich notification.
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
                // Sent as the lowercase enum name, e.g. "in_call".
                putExtra("initialState", i.state.name.lowercase())
                putExtra("callAction", "restore")
            }
            // FLAG_UPDATE_CURRENT with a fixed request code replaces the extras of the existing
            // PendingIntent, so the tap always restores the newest call.
            PendingIntent.getActivity(
                this,
                7004,
                relaunch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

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
            val acceptIntent = Intent(this, CallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("callId", info.callId)
                putExtra("callerName", info.callerName)
                putExtra("mediaKind", info.mediaKind)
                putExtra("conversationId", info.conversationId)
                putExtra("avatarUrl", info.avatarUrl)
                putExtra("callAction", "accept")
            }
            // Same request code and intent as the Accept built in the incoming-call notification,
            // so both resolve to one PendingIntent carrying the latest extras.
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
     * Builds one 5 s cycle of mono 16-bit PCM at 8 kHz: 8000 * 5 = 40000 samples, of which only
     * the first 8000 (1 s) carry a 425 Hz tone and the remaining 32000 stay at the array's default
     * zero.
     */
    private fun buildRingbackPcm(): ShortArray {
        val sr = 8000
        val f = 425.0
        val n = sr * 5 // 5 s window
        val out = ShortArray(n)
        val toneLen = sr // 1 s of tone, the rest stays silent
        // 8000 / 100 = 80 samples. The envelope rises from 0 to 1 over samples 0..79 and falls
        // over 7920..7999 (80/80 down to 1/80), so the tone starts and stops without a step.
        val fade = sr / 100 // 10 ms fade to kill clicks
        for (i in 0 until toneLen) {
            val env = when {
                i < fade -> i.toDouble() / fade
                i < toneLen - fade -> 1.0
                else -> (toneLen - i).toDouble() / fade
            }
            // Peak amplitude 8000 stays well inside the Short range (±32767), so the
            // toInt().toShort() narrowing never wraps.
            val s = env * 8000.0 * sin(2 * Math.PI * f * i / sr)
            out[i] = s.toInt().toShort()
        }
        return out
    }

    private var iceRestartCount = 0
    private var iceCheckingStartedAt = 0L
    private var disconnectTimerStarted = false


    /**
     * iceCheckingStartedAt == 0 means no check phase is being timed. elapsedRealtime is monotonic
     * and keeps counting in deep sleep, so clock changes do not affect the 6 s threshold.
     */
    private fun checkIceStuck() {
        if (iceCheckingStartedAt == 0L) return
        val elapsed = android.os.SystemClock.elapsedRealtime() - iceCheckingStartedAt
        if (elapsed >= ICE_STUCK_MS) {
            // At most MAX_ICE_RESTARTS (2) restarts per connection. After that a stuck check is
            // only left as is, and the counter is reset only when a new peer connection is built.
            if (iceRestartCount < MAX_ICE_RESTARTS) {
                iceRestartCount++
                Log.w(TAG, "ICE stuck, restart #$iceRestartCount")
                requestIceRestart()
            }
        }
    }

    private var localDescSet = false
    private var remoteDescSet = false

    private val pendingRemoteCandidates = java.util.concurrent.CopyOnWriteArrayList<IceCandidate>()

    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Fully clean up any existing WebRTC connection before starting a new call.
     */
    private fun cleanupExistingCall() {
        val info = callInfo ?: return
        // A second cleanup of the same call is a no-op, since the call is left in ENDED below.
        if (info.state == CallState.IDLE || info.state == CallState.ENDED) return
        stopRingtone()
        stopRingback("superseded")
        Log.d(TAG, "cleanupExistingCall: tearing down ${CallIdFormatter.format(8, info.callId)} state=${info.state}")
        withBridge { it.onCallStateChanged(info.callId, "ended") }
        stopStatsPolling()
        // Removes all pending handler work, not only timers of this call.
        handler.removeCallbacksAndMessages(null)
        peerConnection?.dispose(); peerConnection = null
        // Capture is stopped before the capturer is disposed. The SurfaceTextureHelper the
        // capturer may use is disposed only after the capturer and source are gone.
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
        // Keeps the old callId and details but marks the call ENDED, so later checks by callId
        // still match.
        callInfo = info.copy(state = CallState.ENDED)
    }

    private fun clearConnectTimeout() {
        // Removes only messages posted with this same token object. Other pending handler work is
        // kept.
        handler.removeCallbacksAndMessages("connect-timeout")
    }

    /** Returns "BLUETOOTH" or "WIRED" when such an audio device is connected, else null. */
    private fun connectedExternalDevice(): String? {
        val am = audioManager ?: return null
        // Inputs are scanned as well as outputs, so a headset that shows up on only one side is
        // still found.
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

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance, so the ongoing notification never makes a sound or shows as a heads-up.
        val ongoing = NotificationChannel(NOTIF_CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW)
        ongoing.description = "Shows while a call is in progress"
        ongoing.setShowBadge(false)
        manager.createNotificationChannel(ongoing)
        val incoming = NotificationChannel(NOTIF_CHANNEL_INCOMING_ID, "Incoming call", NotificationManager.IMPORTANCE_HIGH)
        incoming.description = "Incoming call notification with heads-up display"
        incoming.setShowBadge(false)
        // The incoming channel itself makes no sound and does not vibrate. Recreating an existing
        // channel does not change its importance, so the user's own settings persist.
        incoming.setSound(null, null)
        incoming.enableVibration(false)
        incoming.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager.createNotificationChannel(incoming)
    }

    private fun createPeerConnection(iceServersConfig: String) {
        val factory = peerConnectionFactory
        // With no factory the old peerConnection and its flags are left untouched.
        if (factory == null) {
            Log.w(TAG, "createPeerConnection: peerConnectionFactory is null \u2014 initWebRTC may have failed")
            return
        }
        val iceServers = parseIceServers(iceServersConfig)
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering keeps running after the first pass so that new network paths produce fresh
            // candidates. Two candidates are pre-gathered before a description is set.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceCandidatePoolSize = 2
        }
        peerConnection = factory.createPeerConnection(config, pcObserver)
        if (peerConnection == null) {
            Log.w(TAG, "createPeerConnection: factory.createPeerConnection returned null (iceServers=${iceServers.size})")
        }
        // Reset on every new connection so candidates and description flags from a previous
        // connection are not applied to this one.
        remoteDescSet = false
        localDescSet = false
        iceRestartCount = 0
        iceCheckingStartedAt = 0L
        disconnectTimerStarted = false
        pendingRemoteCandidates.clear()
    }

    /** Ends the ring of an incoming call that is already over on the server side. */
    private fun dismissDeadIncomingCall(callId: String) {
        val info = callInfo ?: return
        // Ignores a stale or mismatched id, and a call that has already been answered or ended, so
        // only a still-ringing call with the same id is torn down.
        if (info.callId != callId || info.state != CallState.INCOMING_RINGING) return
        Log.w(TAG, "dismissDeadIncomingCall: call ${CallIdFormatter.format(8, callId)} already over server-side \u2014 dismissing phantom ring")
        // Dropped so a later accept cannot start a connection from the offer of a call that is
        // already over.
        pendingOffer = null
        stopRingtone()
        val ended = info.copy(state = CallState.ENDED)
        callInfo = ended
        listener?.onCallStateChanged(ended)
        stopStatsPolling()
        // Clears every pending main-thread callback, including any connect timeout. It has to run
        // before the postDelayed below, or that delayed stop would be removed too.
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
        // Captured now rather than read inside the runnable, so the stop is tied to the start
        // command current at dismissal.
        val startId = latestStartId
        handler.postDelayed(
            {
                stopForeground(STOP_FOREGROUND_REMOVE)
                // stopSelf(startId) only stops the service if no newer start command has arrived
                // since, so a call that starts during the 500 ms delay keeps the service alive.
                stopSelf(startId)
            },
            500L,
        )
    }

    private fun emitCallDiagnostic(callId: String, message: String) {
        Log.w(TAG, message)
        // The bridge is always called on the main thread. The posted form reads signalingBridge
        // again when it runs, so a bridge cleared in between is skipped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            signalingBridge?.onCallDiagnostic(callId, message)
        } else {
            handler.post { signalingBridge?.onCallDiagnostic(callId, message) }
        }
    }
}
