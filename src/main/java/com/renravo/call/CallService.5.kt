package com.renravo.call

import android.app.NotificationManager
import android.app.Service
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CallService : Service() {

    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    internal var peerConnection: PeerConnection? = null
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var localVideoSource: VideoSource? = null
    internal var videoCapturer: CameraVideoCapturer? = null
    internal var cameraFirstFrameReceived = false
    private var cameraRecreateCount = 0
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    
    // Video track management
    internal var localVideoTrack: VideoTrack? = null
    internal var remoteVideoTrack: VideoTrack? = null

    /**
     * The main-thread handler runs all posted work, focus changes and device callbacks, so audio
     * state is touched on one thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    internal var callInfo: CallInfo? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    // While set, the delayed speakerphone re-applies after requestAudioFocus are skipped.
    private var userSelectedDevice = false

    enum class CallState {
        IDLE, INCOMING_RINGING, OUTGOING_RINGING, CONNECTING,
        IN_CALL, ENDED
    }

    interface CallServiceListener {
        fun onCallStateChanged(callInfo: CallInfo)
        fun onLocalVideoTrackReady(track: VideoTrack)
        fun onRemoteVideoTrackReady(track: VideoTrack)
        fun onError(message: String)
        fun onCameraSwitched(front: Boolean)
        fun onAudioDevicesChanged(devices: List<String>, active: String)
        fun onReconnectingChanged(reconnecting: Boolean)
        fun onInterruptedChanged(interrupted: Boolean)
        fun onPeerMutedChanged(muted: Boolean)
        fun onPeerHeldChanged(held: Boolean)
        fun onQualityUpdate(sample: QualitySample)
    }

    private var listener: CallServiceListener? = null
    /**
     * Volatile because it is read inside runnables posted from other threads.
     */
    @Volatile
    private var signalingBridge: SignalingBridge? = null

    // Bridge that forwards call signaling, state changes and diagnostics.
    interface SignalingBridge {
        fun onNeedEncryptedOffer(callId: String, sdp: String)
        fun onNeedEncryptedAnswer(callId: String, sdp: String)
        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int?)
        fun onNeedEncryptedHangup(callId: String, reason: String)
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        fun onNeedEncryptedHold(callId: String, onHold: Boolean, reInvite: Boolean)
        fun onCallStateChanged(callId: String, state: String)
        fun onCallDiagnostic(callId: String, message: String)
        // Stats of the selected inbound-rtp audio report.
        fun onInboundAudioStats(
            callId: String, packetsReceived: Long, packetsLost: Long,
            jitterMs: Double, concealedSamples: Long, silentConcealedSamples: Long,
            totalSamplesReceived: Long, audioLevel: Double, bytesReceived: Long
        )
    }

    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeakerphone: Boolean = false
    // Tracks the selected device: EARPIECE / SPEAKER / BLUETOOTH / WIRED.
    private var activeAudioDevice: String = "EARPIECE"
    // Available audio devices: EARPIECE / SPEAKER, plus BLUETOOTH / WIRED when connected.
    private var availableAudioDevices: List<String> = listOf("EARPIECE", "SPEAKER")
    private var audioDeviceCallback: AudioDeviceCallback? = null
    // Set while call audio has lost focus; retryAudioFocusIfInterrupted re-acquires it.
    @Volatile
    private var interrupted = false
    // Focus loss marks the call interrupted and pauses mic capture; regaining focus undoes both
    // and re-asserts the selected route.
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val manager = audioManager
        Log.w("CallService", "audio focus change: $focusChange (inCall=${callInfo?.state == CallState.IN_CALL}, capturePaused=${interrupted})")
        when (focusChange) {
            // Permanent and transient loss are handled alike; a duckable loss falls to the else
            // branch and leaves capture running.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                setInterrupted(true)
                peerConnection?.setAudioRecording(false)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                setInterrupted(false)
                peerConnection?.setAudioRecording(true)
                // Each helper acts only for its own selected device, so at most one of the two
                // changes the route.
                manager?.let { enableBluetoothSco(this, it); routeToEarpiece(this, it) }
            }
            else -> {}
        }
    }

    private fun refreshAudioDevices() {
        val manager = audioManager ?: return
        val devices = mutableListOf("EARPIECE", "SPEAKER")
        var hasExternal = false
        // Inputs are scanned too, so a headset seen only as an input still counts; the contains
        // checks keep each label listed once.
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
                // Video calls and devices without an earpiece fall back to the speaker.
                callInfo?.mediaKind == "video" || !devices.contains("EARPIECE") -> "SPEAKER"
                else -> "EARPIECE"
            }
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

    private fun releaseAudioFocus() {
        // Unregistering first stops device changes from re-routing audio once focus is being given
        // up.
        unregisterAudioDeviceCallback()
        audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        audioManager?.mode = previousAudioMode
        audioManager?.isSpeakerphoneOn = previousSpeakerphone
        // With no request stored, retryAudioFocusIfInterrupted returns early.
        audioFocusRequest = null
    }

    private fun releaseLocalAudio() {
        localAudioTrack?.dispose()
        localAudioTrack = null
        localAudioSource?.dispose()
        localAudioSource = null
    }

    private fun releaseWebRTC() {
        // The peer connection goes first, then the capturer is stopped before it is disposed, and
        // the sources and tracks are disposed before the factory that created them.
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
        // Released last, after the helper and factory that were set up with it.
        eglBase?.release()
        eglBase = null
    }

    private fun statLong(stats: RTCStats, key: String): Long {
        // An absent or non-numeric member counts as 0, so a missing counter cannot be told apart
        // from a zero one.
        return (stats.members[key] as? Number)?.toLong() ?: 0L
    }

    /** Forward the selected inbound-rtp audio report to the signaling bridge.
     *  Prefers mediaType/kind == audio; falls back to any inbound-rtp with audio fields. */
    internal fun reportInboundAudio(report: RTCStatsReport) {
        // Without a call id nothing is reported.
        val cid = callInfo?.callId ?: return
        val entries = report.statsMap.values
        // When several inbound audio reports exist, only the first in map order is used.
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
        // Jitter is reported in seconds and converted here, so 0.012 becomes 12.0 ms; a missing
        // value gives 0.0.
        val jitterMs = ((audio.members["jitter"] as? Number)?.toDouble() ?: 0.0) * 1000.0
        // A missing level becomes -1.0, which stays apart from real levels in the 0..1 range,
        // where 0.0 means silence.
        val audioLevel = (audio.members["audioLevel"] as? Number)?.toDouble() ?: -1.0
        val packetsReceived = statLong(audio, "packetsReceived")
        val packetsLost = statLong(audio, "packetsLost")
        val concealedSamples = statLong(audio, "concealedSamples")
        val silentConcealedSamples = statLong(audio, "silentConcealedSamples")
        val totalSamplesReceived = statLong(audio, "totalSamplesReceived")
        val bytesReceived = statLong(audio, "bytesReceived")
        // Values are read before posting, so the bridge gets a fixed snapshot on the main thread.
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
            // Uses the same id 7001 that selfHealNoLiveCall cancels.
            getSystemService(NotificationManager::class.java)?.notify(7001, buildForegroundNotification())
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

        val audioAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Transient gain with delayed gain refused means the request is answered at once; the
        // listener runs on the main-thread handler.
        val focusRequest = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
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
        if (btRouted != null) {
            setAudioDevice(btRouted, false)
        } else {
            manager.isSpeakerphoneOn = isVideoCall
            activeAudioDevice = if (isVideoCall) "SPEAKER" else "EARPIECE"
            callInfo = callInfo?.copy(speakerOn = isVideoCall)
            // Re-apply the speakerphone state later unless a device was picked or connected meanwhile.
            for (delay in longArrayOf(300L, 1000L)) {
                handler.postDelayed({
                    if (!userSelectedDevice && connectedExternalDevice() == null) {
                        manager.isSpeakerphoneOn = isVideoCall
                    }
                }, delay)
            }
        }
        registerAudioDeviceCallback()
    }

    /**
     * ICE restart: create a new offer with IceRestart set.
     */
    private fun requestIceRestart() {
        val pc = peerConnection ?: return
        val info = callInfo ?: return
        val constraints = MediaConstraints().apply {
            // IceRestart generates new ICE credentials in the offer; nothing happens without both
            // a peer connection and call info.
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        pc.createOffer(RestartOfferObserver(pc, this, info), constraints)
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
        // Interrupted is cleared only on a grant; a refusal leaves it set for the next retry.
        val granted = manager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.w("CallService", "audio focus retry on foreground: granted=$granted")
        if (granted) {
            // The mode is set again because it may have changed while focus was lost.
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            setInterrupted(false)
        }
    }

    // Recreates the camera capturer (at most twice) when no frame arrived within 3s.
    internal fun scheduleCameraVerification() {
        // Reset before the timer is posted, so only a frame after this call counts.
        cameraFirstFrameReceived = false
        handler.postDelayed({
            // State guard: the call may have ended within the 3s.
            val state = callInfo?.state
            if (cameraFirstFrameReceived || state == null || state == CallState.ENDED ||
                state == CallState.IDLE
            ) return@postDelayed
            // No more than two recreations are attempted while the count stays below 2.
            if (cameraRecreateCount >= 2) {
                Log.w("CS_CAMERA", "Camera still no frames after ${cameraRecreateCount} retries — giving up")
                return@postDelayed
            }
            cameraRecreateCount++
            Log.w("CS_CAMERA", "No frames after 3s — recreating camera capturer (attempt $cameraRecreateCount)")
            recreateCapturer()
        }, 3000L)
    }

    private fun selfHealNoLiveCall(startId: Int) {
        Log.w("CallService", "self-heal: action with no live call — clearing 7001, startId=$startId")
        // The foreground notification is removed before the service stops, and the explicit cancel
        // covers a copy that was re-posted.
        stopForeground(STOP_FOREGROUND_REMOVE)
        try {
            getSystemService(android.app.NotificationManager::class.java)?.cancel(7001)
        } catch (e: Exception) {
        }
        // Stopping with this startId has no effect if a newer start request has arrived since.
        stopSelf(startId)
    }

    private companion object {
        // With the earpiece selected, turns Bluetooth SCO and the speakerphone off.
        fun routeToEarpiece(service: CallService, manager: AudioManager) {
            if (service.activeAudioDevice == "EARPIECE") {
                // The SCO flag is cleared and SCO stopped before the speaker is turned off, so
                // output falls to the earpiece.
                manager.isBluetoothScoOn = false
                manager.stopBluetoothSco()
                manager.isSpeakerphoneOn = false
            }
        }

        // With Bluetooth selected, starts SCO if it is not on yet.
        fun enableBluetoothSco(service: CallService, manager: AudioManager) {
            // Checking isBluetoothScoOn first avoids starting SCO twice.
            if (service.activeAudioDevice == "BLUETOOTH" && !manager.isBluetoothScoOn) {
                manager.startBluetoothSco()
                manager.isBluetoothScoOn = true
            }
        }
    }
}
