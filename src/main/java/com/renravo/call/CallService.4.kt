package com.renravo.call

import android.app.Service
import android.media.AudioFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renravo.ChatAuthPrefs
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class CallService : Service() {

    /** Receives call events for the UI. */
    interface CallServiceListener {
        fun onAudioDevicesChanged(devices: List<String>, selected: String)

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

    /** Outbound signaling and diagnostics for the current call. */
    interface SignalingBridge {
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
            timestampMs: Long,
        )

        fun onNeedEncryptedAnswer(callId: String, sdp: String)

        fun onNeedEncryptedHangup(callId: String, reason: String)

        fun onNeedEncryptedHold(callId: String, held: Boolean, interrupted: Boolean)

        fun onNeedEncryptedIce(callId: String, candidate: String, sdpMid: String, sdpMLineIndex: Int?)

        fun onNeedEncryptedMute(callId: String, muted: Boolean)

        fun onNeedEncryptedOffer(callId: String, sdp: String)
    }

    private var callInfo: CallInfo? = null
    private var capLastSilent: Boolean? = null
    private var capMaxPeak = 0.0
    private var capMaxRms = 0.0
    private var capSilentWindows = 0
    private var capTransitionLines = 0
    private var capWindowPeak = 0
    private var capWindowSamples = 0L
    private var capWindowSumSquares = 0.0
    private var capWindows = 0
    private var eglBase: EglBase? = null
    private var listener: CallServiceListener? = null
    private var localVideoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var prevBytesSent = 0L
    private var prevBytesTimestamp = 0.0
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoCapturer: CameraVideoCapturer? = null

    private val handler = Handler(Looper.getMainLooper())
    private val rttSamples = mutableListOf<Int>()

    @Volatile private var cameraIsFront = true   // tracks which lens is active
    @Volatile private var reconnecting = false

    private val captureWindowMs: Int
    private val captureSilentPeak: Double
    private val captureMaxTransitionLines: Int
    private val captureHealthLock: Any
    private val cameraEventsHandler: CameraVideoCapturer.CameraEventsHandler

    /**
     * Tells the backend that this device is ringing for the call, and dismisses the
     * incoming call if the backend reports it as already over.
     */
    private fun notifyRingingViaApi(service: CallService, callId: String) {
        try {
            val prefs = ChatAuthPrefs.get(service)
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
            // Each of connect and read can block for up to 10 s. Every exception is logged and
            // swallowed.
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            conn.outputStream.write("{}".toByteArray(Charsets.UTF_8))
            val code = conn.responseCode
            // A 404 is taken to mean the call is already over.
            var callOver = code == 404
            // The body is checked only on 2xx. A read failure leaves callOver false.
            if (!callOver && code in 200..299) {
                try {
                    val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192)
                        .use { it.readText() }
                    // A finished call is reported with "call_over":true in the body.
                    callOver = body.contains("\"call_over\":true")
                } catch (_: Exception) {
                }
            }
            // Only the first 8 characters of the call id are logged.
            Log.d("CallService", "notifyRingingViaApi: $code for call=${callId.take(8)} callOver=$callOver")
            conn.disconnect()
            if (callOver) {
                // Dismissal is posted to the main-looper handler.
                service.handler.post { service.dismissDeadIncomingCall(callId) }
            }
        } catch (e: Exception) {
            Log.w("CallService", "notifyRingingViaApi failed", e)
        }
    }

    private fun notifyStateChanged() {
        val info = callInfo ?: return
        // The info reference is captured now, so the listener gets this object even if callInfo is
        // replaced before the post runs.
        handler.post { listener?.onCallStateChanged(info) }
        repostCallNotification()
    }

    private fun onCaptureRecordStart() {
        // These fields are shared with onCaptureSamples, so the reset runs under the same lock.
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

    private fun onCaptureRecordStop() {
        // The summary is read under the lock and emitted after it is released.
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
    private fun onCaptureSamples(samples: JavaAudioDeviceModule.AudioSamples) {
        if (samples.audioFormat != AudioFormat.ENCODING_PCM_16BIT) return
        val data = samples.data
        var sumSq = 0.0
        var peak = 0
        var i = 0
        // An odd trailing byte is never read.
        while (i + 1 < data.size) {
            // Reads one little-endian 16-bit sample. Masking the low byte stops sign extension,
            // and the high byte keeps its sign, so bytes FF FF give (0xFF) or (-256) = -1.
            val s = (data[i].toInt() and 0xFF) or (data[i + 1].toInt() shl 8) // little-endian
            val a = if (s < 0) -s else s
            if (a > peak) peak = a
            sumSq += s.toDouble() * s.toDouble()
            i += 2
        }
        // This counts 16-bit values across all channels, which matches windowTarget below being
        // scaled by channelCount.
        val frames = data.size / 2

        val line: String? = synchronized(captureHealthLock) {
            capWindowSumSquares += sumSq
            if (peak > capWindowPeak) capWindowPeak = peak
            capWindowSamples += frames
            // For example, 48000 Hz, 1 channel and a 500 ms window give a target of 24000 values.
            val windowTarget = samples.sampleRate.toLong() * samples.channelCount *
                captureWindowMs / 1000
            // synchronized is inline, so this return leaves onCaptureSamples itself and keeps
            // accumulating. The zero check avoids dividing by zero when the target works out to 0.
            if (capWindowSamples < windowTarget || capWindowSamples == 0L) return
            // Normalised to 0..1, so a full-scale -32768 sample gives a peak of 1.0.
            val rms = kotlin.math.sqrt(capWindowSumSquares / capWindowSamples.toDouble()) / 32768.0
            val peakN = capWindowPeak / 32768.0
            capWindowSumSquares = 0.0; capWindowPeak = 0; capWindowSamples = 0L
            capWindows++
            if (rms > capMaxRms) capMaxRms = rms
            if (peakN > capMaxPeak) capMaxPeak = peakN
            // Silence is judged by peak alone, not RMS.
            val silent = peakN < captureSilentPeak
            if (silent) capSilentWindows++
            val first = capLastSilent == null
            val changed = first || capLastSilent != silent
            capLastSilent = silent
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
        // Emitted outside the lock so the diagnostic call never runs while captureHealthLock is
        // held.
        if (line != null) emitCallDiagnostic("capture", line)
    }

    private fun parseIceServers(iceServersJson: String): List<PeerConnection.IceServer> {
        val servers = mutableListOf<PeerConnection.IceServer>()
        try {
            val jsonArray = JSONArray(iceServersJson)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val builder = PeerConnection.IceServer.builder(mutableListOf<String>().apply {
                    // "urls" may be an array or a single value. The older "url" key is the
                    // fallback.
                    if (obj.has("urls")) {
                        val urls = obj.get("urls")
                        if (urls is JSONArray) {
                            for (j in 0 until urls.length()) {
                                add(urls.getString(j))
                            }
                        } else {
                            add(urls.toString())
                        }
                    } else if (obj.has("url")) {
                        add(obj.getString("url"))
                    }
                })
                if (obj.has("username")) {
                    builder.setUsername(obj.getString("username"))
                }
                if (obj.has("credential")) {
                    builder.setPassword(obj.getString("credential"))
                }
                servers.add(builder.createIceServer())
            }
        } catch (e: Exception) {
            Log.w("CallService", "Failed to parse ICE servers", e)
        }
        return servers
    }

    private fun parseStatsReport(report: RTCStatsReport): QualitySample? {
        var rtt = -1
        var packetLoss = 0.0
        var bytesSent: Long = 0
        var timestamp = 0.0

        for (stats in report.statsMap.values) {
            val type = stats.type ?: continue
            when (type) {
                "candidate-pair" -> {
                    // candidate-pair RTT is only a fallback. A positive remote-inbound-rtp RTT
                    // overwrites it whatever the iteration order.
                    if (rtt < 0) {
                        val v = stats.members["currentRoundTripTime"] as? Number
                        // Seconds to ms, so 0.085 becomes 85.
                        if (v != null && v.toDouble() > 0) rtt = (v.toDouble() * 1000).toInt()
                    }
                }
                "remote-inbound-rtp" -> {
                    val r = stats.members["roundTripTime"] as? Number
                    if (r != null && r.toDouble() > 0) rtt = (r.toDouble() * 1000).toInt()

                    val l = stats.members["fractionLost"] as? Number
                    // fractionLost is a fraction, so 0.03 becomes 3.0 percent.
                    if (l != null) packetLoss = l.toDouble() * 100.0
                }
                "outbound-rtp" -> {
                    val b = stats.members["bytesSent"] as? Number
                    if (b != null) {
                        bytesSent = b.toLong()
                        timestamp = stats.timestampUs
                    }
                }
            }
        }

        // Without any RTT no sample is produced, and neither the RTT history nor the bitrate
        // baseline moves.
        if (rtt < 0) return null

        rttSamples.add(rtt)
        // RTT is averaged over at most the last 5 samples.
        if (rttSamples.size > 5) {
            rttSamples.removeAt(0)
        }
        val avgRtt = rttSamples.average().toInt()

        var bitrateKbps = 0
        // The first sample, or a non-advancing timestamp, reports 0 kbps.
        if (prevBytesTimestamp > 0 && timestamp > prevBytesTimestamp) {
            val deltaBytes = bytesSent - prevBytesSent
            val deltaSecs = (timestamp - prevBytesTimestamp) / 1_000_000.0
            if (deltaSecs > 0) {
                // For example, 125000 bytes over 1000000 µs gives 125000*8/1000 = 1000 kbps.
                bitrateKbps = ((deltaBytes * 8) / (deltaSecs * 1000)).toInt()
            }
        }
        // If no outbound-rtp entry was seen, this resets the baseline to 0, so the next sample
        // reports 0 kbps.
        prevBytesSent = bytesSent
        prevBytesTimestamp = timestamp

        val label = when {
            // Reconnecting overrides any RTT or loss reading.
            reconnecting -> "Reconnecting"
            avgRtt < 200 && packetLoss < 2.0 -> "Good"
            avgRtt < 400 && packetLoss < 5.0 -> "Fair"
            else -> "Poor"
        }

        return QualitySample(avgRtt, packetLoss, bitrateKbps, label)
    }

    private fun recreateCapturer() {
        // A failing stopCapture is ignored so the disposal below still runs.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        // Without EGL or a video source, the old capturer is torn down and none replaces it.
        val egl = eglBase ?: return
        val source = localVideoSource ?: return

        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)

        // Recreate with the front camera
        val cameraEnumerator = Camera2Enumerator(this@CallService)
        val deviceNames = cameraEnumerator.deviceNames
        var cameraName: String? = null
        // The first front-facing camera is used. If there is none, no capturer is created,
        // although the helper already exists.
        for (name in deviceNames) {
            if (cameraEnumerator.isFrontFacing(name)) { cameraName = name; break }
        }

        if (cameraName != null) {
            videoCapturer = cameraEnumerator.createCapturer(cameraName, cameraEventsHandler)
            cameraIsFront = true
            // initialize must run before startCapture.
            videoCapturer?.initialize(surfaceTextureHelper, applicationContext, source.capturerObserver)
            videoCapturer?.startCapture(1280, 720, 30)
            Log.w("CS_CAMERA", "Camera capturer recreated and started")
            scheduleCameraVerification()
            // The local track is re-announced on the main looper so the UI can rebind it to the
            // new capturer.
            handler.post {
                val track = localVideoTrack ?: return@post
                listener?.onLocalVideoTrackReady(track)
            }
        }
    }
}
