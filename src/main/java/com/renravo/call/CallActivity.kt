/*
 * Shows one voice or video call in a full-screen window and forwards its buttons to CallService.
 * onCreate first draws a CallInfo built from the launch extras. It then registers a proximity
 * listener and binds to the service. Once connected, the service pushes state through the listener
 * methods: call info, video tracks, quality, audio devices and peer flags. Each callback is moved
 * onto the UI thread, where render and showStatus redraw the views from the shared fields
 * callInfo, reconnecting, interrupted and callEnded. callEnded latches the ended look until the
 * screen closes. The companion keeps the live instance so other code can launch, end or relabel
 * the screen from any thread.
 */
package com.renravo.call

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.runnables.ActivityWindowHelper
import com.renravo.CallNotificationHelper
import com.renravo.R
import com.renravo.call.CallService.CallInfo
import com.renravo.call.CallService.CallState
import com.renravo.call.CallService.QualitySample
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import java.net.URL
import java.util.Locale

/**
 * The native call screen. It binds to [CallService], shows the call as the service reports it
 * and hands each button to the service. Service callbacks arrive on the main, camera and WebRTC
 * threads, so each one is run on the UI thread.
 */
class CallActivity : Activity(), CallService.CallServiceListener {

    /**
     * Main-looper handler for the timer tick, the proximity debounce, the remote video probe and
     * the delayed close; onDestroy drops all of them in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only while connected, so every button goes through service?. A tap before binding does
     * nothing, except Accept, which acceptOnBind keeps.
     */
    private var service: CallService? = null
    private var bound = false
    /**
     * True between onStart and onStop. onServiceConnected passes it on, so a service bound after
     * onStart still learns that the screen is visible.
     */
    private var started = false

    // The call as last shown: built from the launch extras until the service reports it.
    private var callInfo: CallInfo? = null
    /**
     * Latched by showCallEnded. render and showStatus then stop redrawing, so a late update cannot
     * bring the controls back.
     */
    private var callEnded = false
    /**
     * reconnecting takes priority over interrupted in showStatus; both override the state text.
     */
    private var reconnecting = false
    private var interrupted = false
    /**
     * Written on the callback thread before a runnable is posted to the UI thread; a second error
     * before that runnable runs overwrites the first.
     */
    private var errorMessage = ""

    // A notification's Accept that arrived before the service was bound.
    private var acceptOnBind = false

    /**
     * The tracks currently sinking into the two renderers, kept so the old one can be detached
     * before a new one or on destroy.
     */
    private var localTrack: VideoTrack? = null
    private var remoteTrack: VideoTrack? = null
    /**
     * Set from the renderer's event callback and read in runProbe on the main thread.
     */
    @Volatile
    private var remoteFrameRendered = false
    /**
     * The URL last requested. It stops each render from downloading again and lets a late download
     * be dropped once the URL has changed.
     */
    private var shownAvatarUrl = ""

    private var sensorManager: SensorManager? = null
    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Posted by the proximity listener after the debounce delay.
     */
    private val proximityNearCheck = CallActivityRunnable(this, 0)
    /**
     * Posted REMOTE_PROBE_DELAY_MS after each remote track is attached.
     */
    private val remoteVideoProbe = CallActivityRunnable(this, 4)

    private lateinit var remoteVideoView: SurfaceViewRenderer
    private lateinit var localVideoView: SurfaceViewRenderer
    private lateinit var videoGradientTop: View
    private lateinit var videoGradientBottom: View
    private lateinit var videoHeader: View
    private lateinit var videoPeerNameText: TextView
    private lateinit var videoTimerText: TextView
    private lateinit var videoQualityText: TextView
    private lateinit var videoHoldChip: View
    private lateinit var videoMuteChip: View
    private lateinit var avatarSection: View
    private lateinit var avatarImage: ImageView
    private lateinit var avatarInitial: TextView
    private lateinit var peerNameText: TextView
    private lateinit var statusText: TextView
    private lateinit var timerText: TextView
    private lateinit var qualityBadge: TextView
    private lateinit var holdBadge: View
    private lateinit var peerMuteChip: View
    private lateinit var incomingControls: View
    private lateinit var acceptButton: ImageButton
    private lateinit var outgoingControls: View
    private lateinit var inCallControls: View
    private lateinit var muteButton: ImageButton
    private lateinit var muteLabel: TextView
    private lateinit var speakerButton: ImageButton
    private lateinit var speakerLabel: TextView
    private lateinit var cameraContainer: View
    private lateinit var cameraButton: ImageButton
    private lateinit var cameraLabel: TextView
    private lateinit var flipContainer: View

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val svc = (binder as CallService.LocalBinder).service
            service = svc
            svc.listener = this@CallActivity
            // The renderers are initialised only when the service has an EGL context. The remote
            // one gets remoteRendererEvents so that its first frame sets remoteFrameRendered.
            svc.getEglBaseContext()?.let { egl ->
                localVideoView.init(egl, null)
                remoteVideoView.init(egl, remoteRendererEvents)
            }
            localVideoView.setMirror(svc.isCameraFront())
            // The flags are copied before render so that the showStatus call inside render uses
            // the service's values.
            interrupted = svc.isInterrupted()
            reconnecting = svc.isReconnecting()
            svc.callInfo?.let { render(it) }
            updatePeerHeld(svc.isPeerHeld())
            updatePeerMuted(svc.isPeerMuted())
            showAudioDevice(svc.activeAudioDevice)
            svc.redeliverVideoTracks(this@CallActivity)
            svc.setCallScreenVisible(started)
            // An Accept that arrived before binding is carried out here once. The flag is cleared
            // so a later reconnect does not accept again.
            if (acceptOnBind) {
                acceptOnBind = false
                svc.acceptCall()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The service's listener is left as it is; onDestroy detaches it only if it still
            // points here.
            service = null
        }
    }

    private val remoteRendererEvents = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            remoteFrameRendered = true
        }
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // A reading below the sensor's maximum range counts as near. For example, on a sensor
            // whose maximum is 5, a reading of 0 is near and 5 is far.
            val near = event.values[0] < event.sensor.maximumRange
            // Removing first restarts the debounce on every change, so moving away before the
            // delay ends cancels the pending check.
            handler.removeCallbacks(proximityNearCheck)
            // The screen goes dark only once the phone has stayed near the ear for a moment.
            if (near) {
                handler.postDelayed(proximityNearCheck, CallActivityKt.PROXIMITY_NEAR_DEBOUNCE_MS)
            } else {
                releaseProximityLock()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private val timerTick = object : Runnable {
        override fun run() {
            // The tick loop ends only when callInfo is null or render removes the callback.
            val connectedAt = callInfo?.connectedAt ?: return
            // For example, 125 400 ms since connectedAt gives 125 s, shown as "02:05". Minutes do
            // not wrap at the hour, so 3700 s shows "61:40". A clock behind connectedAt shows
            // "00:00".
            val seconds = (System.currentTimeMillis() - connectedAt).coerceAtLeast(0L) / 1000
            val text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
            timerText.text = text
            videoTimerText.text = text
            // Reschedules itself each second. render removes the callback before restarting it, so
            // only one chain runs.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Text keeps one size whatever the system font scale, so the controls keep their layout.
        val config = Configuration(newBase.resources.configuration)
        // A copy of the configuration is changed, so the original context's configuration is left
        // as it was.
        config.fontScale = CallActivityKt.FIXED_FONT_SCALE
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The call screen shows over the lock screen and wakes the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ActivityWindowHelper.enableShowWhenLocked(this)
            ActivityWindowHelper.enableTurnScreenOn(this)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        setContentView(R.layout.activity_call)

        remoteVideoView = findViewById(R.id.remoteVideoView)
        localVideoView = findViewById(R.id.localVideoView)
        videoGradientTop = findViewById(R.id.videoGradientTop)
        videoGradientBottom = findViewById(R.id.videoGradientBottom)
        videoHeader = findViewById(R.id.videoHeader)
        videoPeerNameText = findViewById(R.id.videoPeerNameText)
        videoTimerText = findViewById(R.id.videoTimerText)
        videoQualityText = findViewById(R.id.videoQualityText)
        videoHoldChip = findViewById(R.id.videoHoldChip)
        videoMuteChip = findViewById(R.id.videoMuteChip)
        avatarSection = findViewById(R.id.avatarSection)
        avatarImage = findViewById(R.id.avatarImage)
        avatarInitial = findViewById(R.id.avatarInitial)
        peerNameText = findViewById(R.id.peerNameText)
        statusText = findViewById(R.id.statusText)
        timerText = findViewById(R.id.timerText)
        qualityBadge = findViewById(R.id.qualityBadge)
        holdBadge = findViewById(R.id.holdBadge)
        peerMuteChip = findViewById(R.id.peerMuteChip)
        incomingControls = findViewById(R.id.incomingControls)
        acceptButton = findViewById(R.id.acceptButton)
        outgoingControls = findViewById(R.id.outgoingControls)
        inCallControls = findViewById(R.id.inCallControls)
        muteButton = findViewById(R.id.muteButton)
        muteLabel = findViewById(R.id.muteLabel)
        speakerButton = findViewById(R.id.speakerButton)
        speakerLabel = findViewById(R.id.speakerLabel)
        cameraContainer = findViewById(R.id.cameraContainer)
        cameraButton = findViewById(R.id.cameraButton)
        cameraLabel = findViewById(R.id.cameraLabel)
        flipContainer = findViewById(R.id.flipContainer)

        // The same listener class serves all nine buttons; the number passed with this selects the
        // action.
        findViewById<View>(R.id.endCallButton).setOnClickListener(CallActivityClickListener(this, 0))
        muteButton.setOnClickListener(CallActivityClickListener(this, 1))
        speakerButton.setOnClickListener(CallActivityClickListener(this, 2))
        cameraButton.setOnClickListener(CallActivityClickListener(this, 3))
        findViewById<View>(R.id.flipButton).setOnClickListener(CallActivityClickListener(this, 4))
        findViewById<View>(R.id.minimizeButton).setOnClickListener(CallActivityClickListener(this, 5))
        acceptButton.setOnClickListener(CallActivityClickListener(this, 6))
        findViewById<View>(R.id.declineButton).setOnClickListener(CallActivityClickListener(this, 7))
        findViewById<View>(R.id.outgoingEndButton).setOnClickListener(CallActivityClickListener(this, 8))

        // The local preview is drawn above the remote SurfaceView. It crops to fill its box, while
        // the remote view fits the whole frame.
        localVideoView.setZOrderMediaOverlay(true)
        localVideoView.setEnableHardwareScaler(true)
        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)

        // Until the service answers, the screen shows the call the launch describes. Intents
        // without a state come from the incoming-call notifications.
        render(
            CallInfo(
                callId = intent.getStringExtra("callId") ?: "",
                callerName = intent.getStringExtra("callerName") ?: "",
                mediaKind = intent.getStringExtra("mediaKind") ?: "audio",
                conversationId = intent.getStringExtra("conversationId") ?: "",
                peerUserId = "",
                state = CallState.valueOf((intent.getStringExtra("initialState") ?: "incoming_ringing").uppercase()),
                startedAt = 0L,
                avatarUrl = intent.getStringExtra("avatarUrl") ?: "",
            )
        )
        // The render above needs initialState, in any case, to name a CallState, since valueOf
        // throws on any other string.
        activeInstance = this
        // Runs before binding, so an accept here only sets acceptOnBind.
        handleCallAction(intent)

        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager = sm
        // Without a proximity sensor no listener is registered and the screen is never darkened.
        sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
            sm.registerListener(proximityListener, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds only when
        // this returned true.
        bound = bindService(Intent(this, CallService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent to a running screen only has its callAction checked; its other extras are
        // not rendered.
        setIntent(intent)
        handleCallAction(intent)
    }

    override fun onStart() {
        super.onStart()
        started = true
        service?.let {
            it.setCallScreenVisible(true)
            it.onActivityForeground()
        }
    }

    override fun onStop() {
        super.onStop()
        started = false
        service?.let {
            it.setCallScreenVisible(false)
            it.onActivityBackground()
        }
    }

    override fun onDestroy() {
        // Cleared only if no newer call screen has taken the slot.
        if (activeInstance === this) activeInstance = null
        // Also drops a pending close, the probe and the debounce.
        handler.removeCallbacksAndMessages(null)
        sensorManager?.unregisterListener(proximityListener)
        releaseProximityLock()
        // Sinks are detached before the renderers are released, so no frame reaches a released
        // view.
        localTrack?.removeSink(localVideoView)
        remoteTrack?.removeSink(remoteVideoView)
        localVideoView.release()
        remoteVideoView.release()
        service?.let { if (it.listener === this) it.listener = null }
        if (bound) unbindService(connection)
        super.onDestroy()
    }

    /** "accept" comes from a notification's Accept; "restore" only brings the screen back. */
    private fun handleCallAction(intent: Intent) {
        // "restore" or no action falls through here and changes nothing.
        if (intent.getStringExtra("callAction") != "accept") return
        val svc = service
        if (svc != null) svc.acceptCall() else acceptOnBind = true
    }

    // ── Buttons ──

    fun onEndCallClick(view: View) {
        // The end button and the outgoing end button send the same reason; decline sends
        // "callee_declined".
        service?.hangup("caller_hangup")
    }

    fun onMuteClick(view: View) {
        // Flips the service's mute flag. With no callInfo yet, isMuted != true is true, so the tap
        // mutes.
        service?.let { it.setMicMuted(it.callInfo?.isMuted != true, true) }
    }

    /** With only earpiece and speaker the button toggles the speaker; more devices open a picker. */
    fun onAudioDeviceClick(view: View) {
        val svc = service ?: return
        val devices = svc.availableAudioDevices
        // With two or fewer devices the button toggles the speaker. A third device, such as
        // Bluetooth, opens the picker instead.
        if (devices.size <= 2) {
            // Turns the speaker on unless it is already the active device.
            svc.setSpeakerOn(svc.activeAudioDevice != "SPEAKER")
            return
        }
        AlertDialog.Builder(this, R.style.AudioPickerDialog)
            .setTitle("Audio output")
            .setAdapter(AudioDeviceAdapter(this, devices, svc.activeAudioDevice)) { dialog, which ->
                svc.setAudioDevice(devices[which], true)
                dialog.dismiss()
            }
            .show()
    }

    fun handleCameraToggleClick(view: View) {
        // Same toggle as mute: with no callInfo the camera is turned on.
        service?.let { it.setCameraOn(it.callInfo?.isCameraOn != true) }
    }

    fun onSwitchCameraClick(view: View) {
        service?.switchCamera()
    }

    /** Leaves the screen; the call goes on in the service and its notification brings it back. */
    fun onMinimizeClick(view: View) {
        finish()
    }

    fun onAcceptClick(view: View) {
        service?.acceptCall()
    }

    fun onDeclineClick(view: View) {
        service?.hangup("callee_declined")
    }

    fun onHangupClick(view: View) {
        service?.hangup("caller_hangup")
    }

    // ── CallServiceListener ──

    override fun onCallStateChanged(info: CallInfo) {
        runOnUiThread { render(info) }
    }

    override fun onLocalVideoTrackReady(track: VideoTrack) {
        runOnUiThread(CallActivityTrackRunnable(this, track, 1))
    }

    override fun onRemoteVideoTrackReady(track: VideoTrack) {
        runOnUiThread(CallActivityTrackRunnable(this, track, 0))
    }

    override fun onError(message: String) {
        // Stored in a field because the posted runnable carries no message.
        errorMessage = message
        runOnUiThread(CallActivityRunnable(this, 3))
    }

    override fun onCameraSwitched(front: Boolean) {
        runOnUiThread(CallActivityRunnable(this, 2))
    }

    override fun onQualityUpdate(sample: QualitySample) {
        runOnUiThread {
            qualityBadge.text = sample.level
            videoQualityText.text = sample.level
        }
    }

    override fun onInterruptedChanged(interrupted: Boolean) {
        runOnUiThread(CallActivityFlagRunnable(this, interrupted, 1))
    }

    override fun onPeerHeldChanged(held: Boolean) {
        runOnUiThread(CallActivityFlagRunnable(this, held, 0))
    }

    override fun onPeerMutedChanged(muted: Boolean) {
        runOnUiThread(CallActivityFlagRunnable(this, muted, 2))
    }

    override fun onReconnectingChanged(active: Boolean) {
        runOnUiThread(CallActivityFlagRunnable(this, active, 3))
    }

    override fun onAudioDevicesChanged(devices: List<String>, active: String) {
        // Only the active device is shown. The picker reads availableAudioDevices again on each
        // tap, so the list is ignored here.
        runOnUiThread { showAudioDevice(active) }
    }

    // ── UI updates (run on the UI thread) ──

    fun updatePeerHeld(held: Boolean) {
        holdBadge.visibility = visibleIf(held)
        videoHoldChip.visibility = visibleIf(held)
    }

    fun updateInterrupted(value: Boolean) {
        interrupted = value
        showStatus()
    }

    fun updatePeerMuted(muted: Boolean) {
        peerMuteChip.visibility = visibleIf(muted)
        videoMuteChip.visibility = visibleIf(muted)
    }

    fun updateReconnecting(value: Boolean) {
        reconnecting = value
        showStatus()
    }

    fun updateRemoteVideoTrack(track: VideoTrack) {
        attachRemoteVideo(track)
    }

    fun updateLocalVideoTrack(track: VideoTrack) {
        // The old track is detached first, so the view never takes frames from two tracks.
        localTrack?.removeSink(localVideoView)
        localTrack = track
        track.addSink(localVideoView)
    }

    fun confirmProximityNear() {
        // Only a call held to the ear darkens the screen: not video, not a ringing incoming call.
        val info = callInfo ?: return
        // Video calls and ringing calls keep the screen on whatever the sensor says.
        if (info.mediaKind == "video" || info.state == CallState.INCOMING_RINGING) return
        // A lock already held is not acquired a second time.
        if (proximityWakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // This wake lock turns the display off while the sensor reports near. It is released on
        // far, on call end and in onDestroy.
        proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "renravo:proximity")
            .apply { acquire() }
    }

    fun finishActivity() {
        finish()
    }

    fun applyMirrorAfterSwitch() {
        // With no service the front camera is assumed, which is mirrored.
        localVideoView.setMirror(service?.isCameraFront() ?: true)
    }

    fun showError() {
        statusText.text = errorMessage
    }

    /** Attaches the track again if no remote frame has reached the renderer since it was attached. */
    fun runProbe() {
        // Does nothing without a remote track, or once a frame has been drawn since the last
        // attach.
        val track = remoteTrack ?: return
        if (remoteFrameRendered) return
        Log.w(TAG, "remote video: no frame yet, attaching the track again")
        // Removing and adding the sink again rebinds the same track to the renderer.
        track.removeSink(remoteVideoView)
        track.addSink(remoteVideoView)
    }

    private fun attachRemoteVideo(track: VideoTrack) {
        remoteTrack?.removeSink(remoteVideoView)
        remoteTrack = track
        // The flag is reset so the probe judges only this track.
        remoteFrameRendered = false
        track.addSink(remoteVideoView)
        // Only one probe is pending at a time; a new track restarts its delay.
        handler.removeCallbacks(remoteVideoProbe)
        handler.postDelayed(remoteVideoProbe, REMOTE_PROBE_DELAY_MS)
    }

    private fun render(info: CallInfo) {
        // callInfo is stored even after the call has ended, so the timer and proximity checks see
        // the last state.
        callInfo = info
        // ENDED is checked before callEnded so that every path to the end goes through
        // showCallEnded, which ignores repeats.
        if (info.state == CallState.ENDED) {
            showCallEnded()
            return
        }
        if (callEnded) return
        val video = info.mediaKind == "video"
        val live = info.state == CallState.CONNECTING || info.state == CallState.IN_CALL
        // The video layout needs both video and a live state. A ringing video call keeps the
        // avatar section, and shows the camera and flip containers and the local preview if the
        // camera is on.
        val videoLayout = video && live

        peerNameText.text = info.callerName
        videoPeerNameText.text = info.callerName
        avatarInitial.text = info.callerName.take(1).uppercase()
        showAvatar(info.avatarUrl)

        incomingControls.visibility = visibleIf(info.state == CallState.INCOMING_RINGING)
        outgoingControls.visibility = visibleIf(info.state == CallState.OUTGOING_RINGING)
        inCallControls.visibility = visibleIf(live)
        cameraContainer.visibility = visibleIf(video)
        flipContainer.visibility = visibleIf(video)
        acceptButton.setImageResource(if (video) R.drawable.ic_videocam else R.drawable.ic_call)

        avatarSection.visibility = visibleIf(!videoLayout)
        videoHeader.visibility = visibleIf(videoLayout)
        videoGradientTop.visibility = visibleIf(videoLayout)
        videoGradientBottom.visibility = visibleIf(videoLayout)
        remoteVideoView.visibility = visibleIf(videoLayout)
        localVideoView.visibility = visibleIf(video && info.isCameraOn)

        muteButton.setImageResource(if (info.isMuted) R.drawable.ic_mic_off else R.drawable.ic_mic)
        muteButton.setBackgroundResource(controlBackground(info.isMuted))
        muteLabel.text = if (info.isMuted) "Unmute" else "Mute"
        cameraButton.setImageResource(if (info.isCameraOn) R.drawable.ic_videocam else R.drawable.ic_videocam_off)
        // As with mute, the active background marks the state the user has set: muted, or camera
        // off.
        cameraButton.setBackgroundResource(controlBackground(!info.isCameraOn))
        cameraLabel.text = if (info.isCameraOn) "Camera off" else "Camera on"

        // The timer counts from the connect time while the call is up.
        handler.removeCallbacks(timerTick)
        // A connectedAt of 0 means no connect time yet, so the timer stays hidden.
        val counting = info.state == CallState.IN_CALL && info.connectedAt > 0L
        timerText.visibility = visibleIf(counting)
        qualityBadge.visibility = visibleIf(info.state == CallState.IN_CALL)
        // Runs once now so the text is right at once; the tick then schedules itself.
        if (counting) timerTick.run()
        showStatus()
    }

    private fun showStatus() {
        val info = callInfo ?: return
        if (callEnded) return
        // reconnecting is checked before interrupted, and both before the call state.
        statusText.text = when {
            reconnecting -> "Reconnecting\u2026"
            interrupted -> "Paused"
            else -> when (info.state) {
                CallState.INCOMING_RINGING -> CallNotificationHelper.incomingCallLabel(info.mediaKind)
                CallState.OUTGOING_RINGING -> "Calling\u2026"
                CallState.CONNECTING -> "Connecting\u2026"
                CallState.IN_CALL -> "In call"
                else -> ""
            }
        }
    }

    private fun showCallEnded() {
        // Runs once. A render with ENDED and the companion's setCallEnded both lead here, and
        // later calls return at once.
        if (callEnded) return
        callEnded = true
        handler.removeCallbacks(timerTick)
        releaseProximityLock()
        statusText.text = "Call ended"
        incomingControls.visibility = View.GONE
        outgoingControls.visibility = View.GONE
        inCallControls.visibility = View.GONE
        videoHeader.visibility = View.GONE
        avatarSection.visibility = View.VISIBLE
        // Closes the screen ENDED_FINISH_DELAY_MS after "Call ended" is shown.
        handler.postDelayed(CallActivityRunnable(this, 1), ENDED_FINISH_DELAY_MS)
    }

    private fun showAudioDevice(active: String) {
        speakerButton.setImageResource(AudioDeviceAdapter.iconFor(active))
        speakerButton.setBackgroundResource(controlBackground(active == "SPEAKER"))
        speakerLabel.text = AudioDeviceAdapter.labelFor(active)
    }

    private fun showAvatar(url: String) {
        if (url == shownAvatarUrl) return
        shownAvatarUrl = url
        // An empty URL is recorded but loads nothing, and the shown image is left unchanged.
        if (url.isEmpty()) return
        // The download runs on its own thread, since Android throws NetworkOnMainThreadException
        // for network I/O on the main thread.
        Thread {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                runOnUiThread {
                    // The result is dropped if decoding gave null or another URL was requested
                    // meanwhile.
                    if (bitmap != null && url == shownAvatarUrl) {
                        avatarImage.setImageBitmap(bitmap)
                        avatarImage.visibility = View.VISIBLE
                        avatarInitial.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // A failure is only logged; the initial letter stays visible.
                Log.w(TAG, "avatar load failed: ${e.message}")
            }
        }.start()
    }

    private fun releaseProximityLock() {
        // Released only if it is held; the field is cleared either way, so the next near check
        // makes a new lock.
        proximityWakeLock?.let { if (it.isHeld) it.release() }
        proximityWakeLock = null
    }

    private fun visibleIf(shown: Boolean): Int = if (shown) View.VISIBLE else View.GONE

    private fun controlBackground(active: Boolean): Int =
        if (active) R.drawable.circle_button_active else R.drawable.circle_button_inactive

    /** Rows of the audio output picker: the device's icon, its name and a check on the active one. */
    class AudioDeviceAdapter(
        private val context: Context,
        private val devices: List<String>,
        private val active: String,
    ) : BaseAdapter() {

        @Suppress("UNCHECKED_CAST")
        private val dp = AudioDeviceAdapterFunction(context.resources.displayMetrics.density) as (Int) -> Int

        override fun getCount(): Int = devices.size

        override fun getItem(position: Int): Any = devices[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Builds a new row on every call; convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val device = devices[position]
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(14), dp(24), dp(14))
            }
            row.addView(
                ImageView(context).apply { setImageResource(iconFor(device)) },
                LinearLayout.LayoutParams(dp(24), dp(24)),
            )
            row.addView(
                TextView(context).apply {
                    text = labelFor(device)
                    textSize = 16f
                    setPadding(dp(16), 0, dp(16), 0)
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            if (device == active) {
                row.addView(
                    ImageView(context).apply { setImageResource(R.drawable.ic_check) },
                    LinearLayout.LayoutParams(dp(24), dp(24)),
                )
            }
            return row
        }

        companion object {
            /**
             * Truncates toward zero. For example, at density 2.75, 14 dp gives 38.5, which becomes
             * 38 px.
             */
            @JvmStatic
            fun scaleDp(gain: Float, dp: Int): Int = (dp * gain).toInt()

            /**
             * Any name other than the three listed gets the phone icon and the label "Phone".
             */
            fun iconFor(device: String): Int = when (device) {
                "SPEAKER" -> R.drawable.ic_volume_up
                "BLUETOOTH" -> R.drawable.ic_bluetooth
                "WIRED" -> R.drawable.ic_headset
                else -> R.drawable.ic_phone_audio
            }

            fun labelFor(device: String): String = when (device) {
                "SPEAKER" -> "Speaker"
                "BLUETOOTH" -> "Bluetooth"
                "WIRED" -> "Headset"
                else -> "Phone"
            }
        }
    }

    companion object {
        private const val TAG = "CallActivity"
        private const val ENDED_FINISH_DELAY_MS = 1000L
        private const val REMOTE_PROBE_DELAY_MS = 3000L

        /** The call screen while it exists; MainActivity and the JS module ask whether it does. */
        @Volatile
        var activeInstance: CallActivity? = null
            /**
             * Only the activity itself writes it, in onCreate and onDestroy.
             */
            private set

        fun launch(
            ctx: Context,
            callId: String,
            callerName: String,
            mediaKind: String,
            conversationId: String,
            initialState: String,
            avatarUrl: String,
        ) {
            val intent = Intent(ctx, CallActivity::class.java).apply {
                // NEW_TASK lets callers without an activity start the screen. CLEAR_TOP brings
                // back an existing screen and closes any activities above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("callId", callId)
                putExtra("callerName", callerName)
                putExtra("mediaKind", mediaKind)
                putExtra("conversationId", conversationId)
                putExtra("initialState", initialState)
                putExtra("avatarUrl", avatarUrl)
            }
            ctx.startActivity(intent)
        }

        /** Any thread: the screen shows the end and closes a moment later. */
        fun setCallEnded() {
            // With no screen alive nothing happens.
            val activity = activeInstance ?: return
            activity.runOnUiThread { activity.showCallEnded() }
        }

        /** Any thread: shows a status line sent from JavaScript. */
        fun updateStatusText(status: String) {
            val activity = activeInstance ?: return
            // The text stays until the next showStatus replaces it.
            activity.runOnUiThread { activity.statusText.text = status }
        }
    }
}
