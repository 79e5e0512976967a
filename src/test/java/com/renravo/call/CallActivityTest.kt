/*
 * Tests CallActivity against a CallService running a call set up through a CallHarness. Before
 * each test, bindService for CallService is wired to that service's own binder, so the screen
 * talks to the real service. Each test puts the call into a state, opens the screen from the
 * intent that CallActivity.launch or the service started, then clicks views. It then checks the
 * screen's text, visibility and drawable resource ids alongside the service's call state and
 * bridge calls. idle runs the main looper, optionally advancing the clock, so posted UI updates
 * and delayed finishes happen before assertions.
 */
package com.renravo.call

import com.renravo.idle
import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renravo.R
import com.renravo.call.CallService.CallState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.VideoTrack

/** The call screen bound to a CallService running a call. */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val h = CallHarness()
    /**
     * Every opened screen is recorded here so tearDown can destroy any left open.
     */
    private val screens = mutableListOf<ActivityController<CallActivity>>()

    @Before
    fun bindToTheService() {
        // Robolectric answers any bind to CallService with the binder from the service's onBind.
        shadowOf(h.app).setComponentNameAndServiceForBindService(
            ComponentName(h.app, CallService::class.java), h.service.onBind(null)
        )
    }

    /** Screens left open are closed, so no activeInstance outlives its test. */
    @After
    fun tearDown() {
        // Screens a test already destroyed are skipped. The others go through pause, stop and
        // destroy, which clears CallActivity.activeInstance.
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        h.close()
    }

    /** The screen as CallActivity.launch starts it for the service's current call. */
    private fun screen(state: String): ActivityController<CallActivity> {
        // Needs a call already set up on the service; otherwise callInfo is null and the !!
        // throws.
        val info = h.service.callInfo!!
        CallActivity.launch(h.app, info.callId, info.callerName, info.mediaKind, info.conversationId, state, info.avatarUrl)
        // launch only starts an activity intent, so the screen is built from the intent
        // Robolectric recorded.
        return open(shadowOf(h.app).nextStartedActivity)
    }

    private fun open(intent: Intent) =
        Robolectric.buildActivity(CallActivity::class.java, intent).setup().also { screens += it; idle() }

    private fun CallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun CallActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Icons and backgrounds are compared by the drawable resource id they were created from.
     */
    private fun CallActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun CallActivity.background(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId
    private fun CallActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun VideoTrack.sinks() =
        VideoTrack::class.java.getDeclaredField("sinks").apply { isAccessible = true }.get(this) as List<Any>

    @Test
    fun incomingScreenShowsTheCallerAndAcceptSwitchesToInCallControls() {
        h.incoming()
        val a = screen("incoming_ringing").get()
        // Once opened, the screen registers itself as the service's listener.
        assertSame(a, h.service.listener)
        assertEquals("Alice", a.text(R.id.peerNameText))
        // The avatar shows the first letter of the caller's name.
        assertEquals("A", a.text(R.id.avatarInitial))
        assertEquals("Incoming voice call", a.text(R.id.statusText))
        assertTrue(a.shown(R.id.incomingControls))
        assertFalse(a.shown(R.id.inCallControls) || a.shown(R.id.outgoingControls))
        assertEquals(R.drawable.ic_call, a.icon(R.id.acceptButton))

        // Accepting moves the call to CONNECTING and swaps the incoming buttons for in-call
        // controls.
        a.click(R.id.acceptButton)
        assertEquals(CallState.CONNECTING, h.state)
        assertTrue(a.shown(R.id.inCallControls))
        assertFalse(a.shown(R.id.incomingControls))
        assertEquals("Connecting\u2026", a.text(R.id.statusText))
        // An audio call has no camera controls.
        assertFalse(a.shown(R.id.cameraContainer) || a.shown(R.id.flipContainer))
    }

    @Test
    fun declineHangsUpAsCalleeDeclinedAndTheScreenFinishes() {
        h.incoming()
        val controller = screen("incoming_ringing")
        val a = controller.get()
        a.click(R.id.declineButton)
        // Declining hangs up with the call id and reason callee_declined.
        assertEquals(listOf("call-in-1", "callee_declined"), h.bridge.named("hangup").single())
        assertEquals(CallState.ENDED, h.state)
        assertEquals("Call ended", a.text(R.id.statusText))
        assertFalse(a.shown(R.id.incomingControls))
        // The screen finishes once the clock moves on one second. Destroying it then clears both
        // activeInstance and the service's listener.
        idle(1_000)
        assertTrue(a.isFinishing)
        controller.pause().stop().destroy()
        assertNull(CallActivity.activeInstance)
        assertNull(h.service.listener)
    }

    @Test
    fun outgoingScreenEndButtonHangsUp() {
        h.outgoing()
        // The service opened the screen itself.
        val a = open(shadowOf(h.app).nextStartedActivity).get()
        assertEquals("Bob", a.text(R.id.peerNameText))
        assertEquals("Calling\u2026", a.text(R.id.statusText))
        assertTrue(a.shown(R.id.outgoingControls))
        assertFalse(a.shown(R.id.incomingControls) || a.shown(R.id.inCallControls))

        a.click(R.id.outgoingEndButton)
        assertEquals(listOf("call-out-1", "caller_hangup"), h.bridge.named("hangup").single())
        idle(1_000)
        assertTrue(a.isFinishing)
    }

    @Test
    fun inCallControlsActOnTheServiceAndShowItsState() {
        val svc = h.inCall()
        val a = screen("in_call").get()
        assertEquals("In call", a.text(R.id.statusText))
        assertTrue(a.shown(R.id.timerText))
        // The call has just connected, so the timer reads under ten seconds, for example 00:03.
        assertTrue(a.text(R.id.timerText), a.text(R.id.timerText).matches(Regex("00:0\\d")))

        a.click(R.id.muteButton)
        assertTrue(svc.callInfo!!.isMuted)
        // Each mute toggle is also passed to the bridge with the call id and the new state.
        assertEquals(listOf("call-in-1", true), h.bridge.named("mute").last())
        assertEquals(R.drawable.ic_mic_off, a.icon(R.id.muteButton))
        assertEquals(R.drawable.circle_button_active, a.background(R.id.muteButton))
        a.click(R.id.muteButton)
        assertFalse(svc.callInfo!!.isMuted)
        assertEquals(R.drawable.ic_mic, a.icon(R.id.muteButton))
        assertEquals(R.drawable.circle_button_inactive, a.background(R.id.muteButton))

        // Earpiece and speaker only: the button toggles the speaker.
        assertEquals("Phone", a.text(R.id.speakerLabel))
        a.click(R.id.speakerButton)
        assertEquals("SPEAKER", svc.activeAudioDevice)
        assertTrue(svc.callInfo!!.isSpeakerOn)
        assertEquals(R.drawable.ic_volume_up, a.icon(R.id.speakerButton))
        assertEquals("Speaker", a.text(R.id.speakerLabel))
        a.click(R.id.speakerButton)
        assertEquals("EARPIECE", svc.activeAudioDevice)
        assertEquals(R.drawable.ic_phone_audio, a.icon(R.id.speakerButton))

        // A Bluetooth headset makes a third device: the button opens the picker.
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        shadowOf(h.app.getSystemService(AudioManager::class.java)).addOutputDevice(bluetooth, true)
        idle()
        a.click(R.id.speakerButton)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val rows = picker.listView.adapter
        assertEquals(listOf("EARPIECE", "SPEAKER", "BLUETOOTH"), (0 until rows.count).map { rows.getItem(it) })
        // Each row: icon and name, and a check on the active device.
        assertEquals(listOf(3, 2, 2), (0 until rows.count).map { (rows.getView(it, null, picker.listView) as ViewGroup).childCount })
        shadowOf(picker).clickOnItem(2)
        idle()
        assertEquals("BLUETOOTH", svc.activeAudioDevice)
        assertEquals(R.drawable.ic_bluetooth, a.icon(R.id.speakerButton))
        assertEquals("Bluetooth", a.text(R.id.speakerLabel))

        // The quality badge shows the label of the service's stats.
        h.network("remote-inbound-rtp", "rir0", 1_000_000, "roundTripTime" to 0.3, "fractionLost" to 0.0)
        idle(1_000)
        assertEquals("Fair", a.text(R.id.qualityBadge))
        assertTrue(a.shown(R.id.qualityBadge))

        // The peer's hold and mute show as chips and go again.
        svc.setPeerHeld(true)
        svc.setPeerMuted(true)
        idle()
        assertTrue(a.shown(R.id.holdBadge) && a.shown(R.id.peerMuteChip))
        svc.setPeerHeld(false)
        svc.setPeerMuted(false)
        idle()
        assertFalse(a.shown(R.id.holdBadge) || a.shown(R.id.peerMuteChip))

        // The status line follows the reconnect window and an audio interruption.
        val focus = shadowOf(h.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // Each event is followed by idle, and the status line is read after it.
        for ((event, status) in listOf<Pair<() -> Unit, String>>(
            { h.ice(IceConnectionState.DISCONNECTED) } to "Reconnecting\u2026",
            { h.ice(IceConnectionState.CONNECTED) } to "In call",
            { focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) } to "Paused",
            { focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN) } to "In call",
        )) {
            event()
            idle()
            assertEquals(status, a.text(R.id.statusText))
        }

        // Minimize leaves the screen; the call goes on.
        a.click(R.id.minimizeButton)
        assertTrue(a.isFinishing)
        assertEquals(CallState.IN_CALL, h.state)
    }

    @Test
    fun proximityDarkensTheScreenOfAnAudioCallAfterTheDebounce() {
        // The proximity sensor's range is 5, so a reading of 0 counts as near and 5 as far.
        val sensors = shadowOf(h.app.getSystemService(SensorManager::class.java))
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(proximity).setMaximumRange(5f)
        sensors.addSensor(proximity)
        h.inCall()
        screen("in_call")
        fun distance(cm: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(cm)).build())

        // A near reading alone does not darken the screen at once: after 1000 ms no wake lock
        // exists yet.
        distance(0f)
        idle(1_000)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        // Going far and then near again restarts the wait. At 1799 ms nothing is held; at 1800 ms
        // the wake lock is held.
        distance(5f)
        distance(0f)
        idle(1_799)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        idle(1)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Going far releases the wake lock right away, with no wait.
        distance(5f)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun timerCountsFromTheConnectTime() {
        h.inCall()
        val a = screen("in_call").get()
        val start = a.text(R.id.timerText)
        // The sleep passes real time because the timer counts from the connect time. idle then
        // runs the next tick. The mm:ss strings compare in time order.
        Thread.sleep(1_100)
        idle(1_000)
        assertTrue("$start -> ${a.text(R.id.timerText)}", a.text(R.id.timerText) > start)
    }

    @Test
    fun videoCallRendersBothTracksAndTheCameraButtonsActOnTheService() {
        // The camera permission plus a front camera "0" and a back camera "1" let the video call
        // open a camera and flip between them.
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA)
        val cameras = shadowOf(h.app.getSystemService(CameraManager::class.java))
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
        val svc = h.inCall("video")
        val a = screen("in_call").get()
        // The local and remote tracks must render into the screen's two video views.
        assertTrue(svc.localVideoTrack!!.sinks().contains(a.findViewById(R.id.localVideoView)))
        assertTrue(svc.remoteVideoTrack!!.sinks().contains(a.findViewById(R.id.remoteVideoView)))
        assertTrue(a.shown(R.id.remoteVideoView) && a.shown(R.id.localVideoView) && a.shown(R.id.videoHeader))
        assertFalse(a.shown(R.id.avatarSection))
        assertEquals("Alice", a.text(R.id.videoPeerNameText))
        assertTrue(a.shown(R.id.cameraContainer) && a.shown(R.id.flipContainer))

        // Turning the camera off disables the local track and hides the local preview.
        a.click(R.id.cameraButton)
        assertFalse(svc.callInfo!!.isCameraOn)
        assertFalse(svc.localVideoTrack!!.enabled())
        assertEquals(R.drawable.ic_videocam_off, a.icon(R.id.cameraButton))
        assertFalse(a.shown(R.id.localVideoView))
        a.click(R.id.cameraButton)
        assertTrue(svc.callInfo!!.isCameraOn)
        assertEquals(R.drawable.ic_videocam, a.icon(R.id.cameraButton))

        // The call starts on the front camera, and flip switches to the back one.
        assertTrue(svc.isCameraFront())
        a.click(R.id.flipButton)
        assertFalse(svc.isCameraFront())

        // Ending this in-call screen hangs up with reason caller_hangup.
        a.click(R.id.endCallButton)
        assertEquals(listOf("call-in-1", "caller_hangup"), h.bridge.named("hangup").single())
    }

    @Test
    fun statusTextAndCallEndArriveFromOtherThreads() {
        h.inCall()
        val controller = screen("in_call")
        val a = controller.get()
        assertSame(a, CallActivity.activeInstance)

        // These static calls come from another thread and reach the open screen through
        // activeInstance. join waits for the thread, and idle runs the UI work it posted.
        Thread { CallActivity.updateStatusText("Verifying keys") }.apply { start(); join() }
        idle()
        assertEquals("Verifying keys", a.text(R.id.statusText))

        Thread { CallActivity.setCallEnded() }.apply { start(); join() }
        idle()
        assertEquals("Call ended", a.text(R.id.statusText))
        assertFalse(a.shown(R.id.inCallControls))
        // The ended screen does not finish at once; it finishes only after the clock moves on one
        // second.
        assertFalse(a.isFinishing)
        idle(1_000)
        assertTrue(a.isFinishing)
        controller.pause().stop().destroy()
        assertNull(CallActivity.activeInstance)
    }

    @Test
    fun notificationAcceptAcceptsTheCallOnArrival() {
        h.incoming()
        // The answer intent of the service's foreground notification opens CallActivity with
        // callAction=accept, and the call becomes CONNECTING as soon as the screen is created.
        val notification = shadowOf(h.service).lastForegroundNotification
        @Suppress("DEPRECATION")
        val answer = notification.extras.getParcelable<PendingIntent>(Notification.EXTRA_ANSWER_INTENT)!!
        val intent = shadowOf(answer).savedIntent
        assertEquals("accept", intent.getStringExtra("callAction"))

        val a = open(intent).get()
        assertEquals(CallState.CONNECTING, h.state)
        assertTrue(a.shown(R.id.inCallControls))
    }
}
