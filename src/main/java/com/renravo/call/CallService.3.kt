package com.renravo.call

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.renravo.CallNotificationHelper
import com.renravo.ChatAuthPrefs
import com.renravo.MainApplication
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

// This excerpt is one part of the CallService class. It covers the start of incoming and
// outgoing calls, the WebRTC setup, the reconnect window and the forwarding helpers that
// pass work on to the signaling bridge. The members below are used here and declared in
// other parts of the class:
//   data class CallInfo
//   private fun absolutizeAvatarUrl(s: String): String
//   private fun acquireLocalMedia(s: String)
//   private fun appHasVisibleWindow(): Boolean
//   private fun cleanupExistingCall()
//   private fun createPeerConnection(s: String)
//   fun notifyStateChanged()
//   private fun onCaptureRecordStart()
//   private fun onCaptureRecordStop()
//   private fun onCaptureSamples(samples: JavaAudioDeviceModule.AudioSamples)
//   private fun postRingingToApi(callId: String)
//   private fun requestAudioFocus(z: Boolean)
//   fun setReconnecting(reconnecting: Boolean)
//   private fun startCameraPreview()
//   private fun startForegroundForCall(s: String)
//   private fun startRedrainPoking()
//   private fun startRingback()
//   private fun startRingtone()
//   fun withBridge(function: (SignalingBridge) -> Unit)
//   fun hangup(reason: String)
//   fun updatePeerPhoto(photoUrl: String)
class CallService : Service() {

    companion object {
        private const val TAG = "CallService"

        // The WebRTC factory is initialized at most once per process.
        private var factoryInitialized = false
    }

    enum class CallState { IDLE, INCOMING_RINGING, OUTGOING_RINGING, CONNECTING, IN_CALL, ENDED }

    /** Callbacks through which the service hands signaling work to the JS side. */
    interface SignalingBridge {
        fun onNeedEncryptedOffer(callId: String, sdp: String)
        fun onNeedEncryptedAnswer(callId: String, sdp: String)
        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String, sdpMLineIndex: Int?)
        fun onNeedEncryptedHangup(callId: String, reason: String)
        fun onNeedEncryptedMute(callId: String, muted: Boolean)
        fun onNeedEncryptedHold(callId: String, onHold: Boolean, fromRemote: Boolean)
        fun onCallStateChanged(callId: String, state: String)
        fun onCallDiagnostic(callId: String, message: String)
        fun onInboundAudioStats(
            callId: String,
            packetsReceived: Long,
            bytesReceived: Long,
            jitter: Double,
            packetsLost: Long,
            concealedSamples: Long,
            concealmentEvents: Long,
            audioLevel: Double,
            totalSamples: Long,
        )
    }

    internal var callInfo: CallInfo? = null
    /**
     * Volatile so that a bridge set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var signalingBridge: SignalingBridge? = null
    internal var peerConnection: PeerConnection? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    /**
     * All timers posted here run on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first ICE failure; only the first failure starts the reconnect timer.
     */
    internal var disconnectTimerStarted = false

    // Events buffered while the signaling bridge is not attached.
    private val pendingBridgeEvents = mutableListOf<(SignalingBridge) -> Unit>()

    private fun emitCallRedrain() {
        try {
            val host = (applicationContext as? MainApplication)?.reactHost
            // With no React context, no event is emitted.
            val ctx = host?.currentReactContext ?: return
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("call:redrain", null)
        } catch (e: Exception) {
            Log.e(TAG, "emitCallRedrain failed: ${e.message}")
        }
    }

    /** Tells the server, on a background thread, that the call has ended. */
    private fun endCallViaApi(callId: String, reason: String) {
        // Network I/O is kept off the main thread, where Android forbids it.
        Thread {
            try {
                val prefs = ChatAuthPrefs.get(this@CallService)
                val baseUrl = prefs.getString("api_base_url", null)
                val token = prefs.getString("auth_token", null)
                // Without a stored base URL and token the server is not told; the call still ends
                // locally.
                if (baseUrl == null || token == null) {
                    Log.w(TAG, "endCallViaApi: no API credentials")
                    return@Thread
                }
                val connection = URL("$baseUrl/calls/$callId/end").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Content-Type", "application/json")
                // Each of connect and read waits up to 10 s on the background thread.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doOutput = true
                connection.outputStream.write("{\"reason\":\"$reason\"}".toByteArray(Charsets.UTF_8))
                // Reading responseCode sends the request and waits for the status. Only the first
                // 8 characters of callId are logged.
                Log.w(TAG, "endCallViaApi: ${connection.responseCode} for call=${callId.take(8)} reason=$reason")
                connection.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "endCallViaApi failed", e)
            }
        }.start()
    }

    /** Starts the 90 s reconnect window once; the call is hung up if it is still the same call when it expires. */
    internal fun enterReconnectWindow(iceState: String) {
        // Only an established call shows as reconnecting; a call still connecting just gets the
        // timer.
        if (callInfo?.state == CallState.IN_CALL) {
            setReconnecting(true)
        }
        // Repeated ICE failures only refresh the reconnecting flag above; they never restart or
        // extend the 90 s window.
        if (disconnectTimerStarted) return
        disconnectTimerStarted = true
        Log.w(TAG, "ICE $iceState \u2014 timeout=90000ms state=${callInfo?.state}")
        val callId = callInfo?.callId
        // Uses the "reconnect" token so this timer can be removed by token, and by
        // removeCallbacksAndMessages(null) when a new call starts.
        handler.postAtTime(Runnable {
            // The callId check keeps an expired timer from hanging up a newer call, and a cleared
            // disconnectTimerStarted turns it into a no-op.
            if (disconnectTimerStarted && callInfo?.callId == callId) {
                Log.w(TAG, "reconnect window expired \u2014 tearing down (call=${callId?.take(8)})")
                hangup("network_failure")
            }
        }, "reconnect", SystemClock.uptimeMillis() + 90000L)
    }

    /** Flush buffered events once the bridge becomes available. */
    private fun flushPendingBridgeEvents() {
        // With no bridge attached, the buffered events stay queued for a later flush.
        val b = signalingBridge ?: return
        val events: List<(SignalingBridge) -> Unit>
        // The list is copied and cleared under the lock, and the callbacks run outside it, so a
        // callback that buffers a new event cannot change the list mid-iteration or wait on the
        // lock.
        synchronized(pendingBridgeEvents) {
            if (pendingBridgeEvents.isEmpty()) return
            events = pendingBridgeEvents.toList()
            pendingBridgeEvents.clear()
        }
        Log.d(TAG, "Flushing ${events.size} pending bridge events")
        events.forEach { it(b) }
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale, e.g. 0.5 becomes
     * "0.5000".
     */
    private fun fmt4(value: Double): String = "%.4f".format(Locale.US, value)

    private fun handleStartIncoming(intent: Intent) {
        // An intent without a callId is ignored.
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
        // A repeated start for the same live call is ignored, except that it may supply a missing
        // avatar.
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
        // Another call that is outgoing, connecting or in progress makes this one busy. A
        // different call that is only ringing in is not in this list, so the new call replaces it
        // below.
        if (current != null && current.callId != callId &&
            (current.state == CallState.OUTGOING_RINGING || current.state == CallState.CONNECTING ||
                current.state == CallState.IN_CALL)
        ) {
            Log.w(
                TAG,
                "handleStartIncoming: BUSY \u2014 live call ${current.callId.take(8)} state=${current.state}; declining new call ${callId.take(8)}"
            )
            // Foreground state is kept for the live call's media kind, not for the declined call.
            startForegroundForCall(current.mediaKind)
            endCallViaApi(callId, "busy")
            return
        }
        // Clears every pending callback on the main handler, including ring timeouts and the
        // reconnect timer of the previous call, so none of them fires against the new call.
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
            // Tag and id must both match the posted notification for the cancel to take effect.
            notificationManager.cancel("call-$callId", "call-$callId".hashCode())
        } catch (e: Exception) {
            // The ringing notification may not exist; nothing to cancel.
        }
        startRingtone()
        notifyRingingViaApi(callId)
        // The call screen is opened only while the app has a visible window.
        if (appHasVisibleWindow()) {
            CallActivity.launch(this, callId, callerName, mediaKind, conversationId, "incoming_ringing", avatarUrl)
        }
        if (mediaKind == "video") {
            startCameraPreview()
        }
        // After 45 s the call is hung up only if it is still ringing. The check is on state, not
        // callId, so it depends on the clear above when a new call starts.
        handler.postDelayed({
            if (callInfo?.state == CallState.INCOMING_RINGING) {
                hangup("timeout")
            }
        }, 45000L)
        startRedrainPoking()
        notifyStateChanged()
    }

    private fun handleStartOutgoing(intent: Intent) {
        val callId = intent.getStringExtra("callId") ?: return
        val callerName = intent.getStringExtra("callerName") ?: ""
        val mediaKind = intent.getStringExtra("mediaKind") ?: "audio"
        val conversationId = intent.getStringExtra("conversationId") ?: ""
        val peerUserId = intent.getStringExtra("peerUserId") ?: ""
        val iceServersJson = intent.getStringExtra("iceServersJson") ?: "[]"
        val peerPhotoUrl = intent.getStringExtra("peerPhotoUrl") ?: ""
        // Same reset as for incoming calls, so timers from the previous call cannot end this one.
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
        // If WebRTC setup failed, the error is reported to JS and no offer or ring timeout is
        // scheduled.
        if (pc == null) {
            Log.w(
                TAG,
                "handleStartOutgoing: peerConnection is null after createPeerConnection \u2014 WebRTC init may have failed (factory=${peerConnectionFactory != null})"
            )
            withBridge { it.onCallStateChanged(callId, "error") }
            return
        }
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (mediaKind == "video") "true" else "false")
        )
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // The same observer receives the set result; onSetSuccess has nothing to do.
                pc.setLocalDescription(this, sdp)
                // callInfo is read when the offer completes, so an offer finishing after the call
                // was cleared is not forwarded.
                val info = callInfo ?: return
                withBridge { it.onNeedEncryptedOffer(info.callId, sdp.description) }
            }

            override fun onSetSuccess() {}

            override fun onCreateFailure(error: String?) {
                Log.w(TAG, "createOffer failed: $error")
            }

            override fun onSetFailure(error: String?) {
                Log.w(TAG, "setLocalDescription failed: $error")
            }
        }, constraints)
        // The outgoing ring is abandoned after 45 s if the peer has not answered.
        handler.postDelayed({
            if (callInfo?.state == CallState.OUTGOING_RINGING) {
                hangup("timeout")
            }
        }, 45000L)
        notifyStateChanged()
    }

    private fun initWebRTC() {
        // PeerConnectionFactory.initialize runs once per process; the EGL context and factory
        // below are rebuilt on each call.
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            factoryInitialized = true
        }
        eglBase = EglBase.create()
        val audioDeviceModule = JavaAudioDeviceModule.builder(applicationContext)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
            .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(errorMessage: String?) {
                    Log.e(TAG, "audio record init error: $errorMessage")
                }

                override fun onWebRtcAudioRecordStartError(
                    errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
                    errorMessage: String?,
                ) {
                    Log.e(TAG, "audio record start error: $errorCode $errorMessage")
                }

                override fun onWebRtcAudioRecordError(errorMessage: String?) {
                    Log.e(TAG, "audio record error: $errorMessage")
                }
            })
            .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                override fun onWebRtcAudioTrackInitError(errorMessage: String?) {
                    Log.e(TAG, "audio track init error: $errorMessage")
                }

                override fun onWebRtcAudioTrackStartError(
                    errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
                    errorMessage: String?,
                ) {
                    Log.e(TAG, "audio track start error: $errorCode $errorMessage")
                }

                override fun onWebRtcAudioTrackError(errorMessage: String?) {
                    Log.e(TAG, "audio track error: $errorMessage")
                }
            })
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
        val encoderFactory = DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase!!.eglBaseContext)
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
        // Released only after createPeerConnectionFactory has taken the module; releasing it
        // before the builder runs would hand the factory a freed module.
        audioDeviceModule.release()
    }

    private fun isCallLive(): Boolean {
        // No call at all counts as not live.
        val info = callInfo ?: return false
        return info.state != CallState.ENDED && info.state != CallState.IDLE
    }

    private fun notifyRingingViaApi(callId: String) {
        // Runs off the main thread because postRingingToApi is handed to a background thread here.
        Thread { postRingingToApi(callId) }.start()
    }
}
