/*
 * Drives a call through the controls and events of a live call and checks what reached the
 * recording bridge, the recording listener and the shadowed system services. Covered are mute,
 * speaker and device routing, camera switching, peer mute and hold, audio-focus interruptions, ICE
 * disconnects and restarts, ring and connect timeouts, remote end signals, stats polling and
 * microphone diagnostics. Most tests start from h.inCall(), which brings an incoming call to
 * IN_CALL. They then advance scheduled work with idle(ms) before asserting on timers. Assertions
 * read the service's callInfo, the peer connection's senders, AudioManager state and the bridge
 * and listener call lists.
 */
package com.renravo.call

import com.renravo.idle
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import com.renravo.call.CallService.CallState
import com.renravo.call.CallService.QualitySample
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.audio.JavaAudioDeviceModule

/** Controls, interruption, reconnect, timeouts, remote end and quality of a live call. */
@RunWith(RobolectricTestRunner::class)
class CallInProgressTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own harness, service, API
     * server and recorders.
     */
    private val h = CallHarness()
    private val bridge = h.bridge
    private val listener = h.listener
    /**
     * Fetched from the harness's application so that shadowOf(audio) sees the routing calls and
     * focus requests the service makes.
     */
    private val audio = h.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Closing the harness clears the static bridge and pending offer that would otherwise leak
     * into the next test.
     */
    @After
    fun tearDown() = h.close()

    /**
     * Returns the first sender's track of the given kind; first throws if no sender carries that
     * kind, so a missing audio or video sender fails the test.
     */
    private fun sent(kind: String): MediaStreamTrack = h.pc.senders.first { it.track()?.kind() == kind }.track()

    /**
     * Calls the listener of the last focus request the shadow recorded, as the system would, so
     * the service must already have requested focus.
     */
    private fun focus(change: Int) = shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(change)

    /**
     * Registers a camera id with its lens facing in the shadowed CameraManager; it has to run
     * before the video call starts so the service can find both cameras.
     */
    private fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(h.app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    @Test
    fun muteDisablesTheMicAndTellsThePeerOnce() {
        val svc = h.inCall()
        svc.setMicMuted(true, true)
        assertFalse(sent("audio").enabled())
        assertTrue(svc.callInfo!!.isMuted)
        // The same mute value again: the assertion below expects the peer to have been told only
        // once.
        svc.setMicMuted(true, true)
        // Each mute event carries the call id and the new muted flag.
        assertEquals(listOf(listOf<Any>("call-in-1", true)), bridge.named("mute"))
        svc.setMicMuted(false, true)
        assertTrue(sent("audio").enabled())
        // Unmuting is a change, so it sends a second event.
        assertEquals(2, bridge.named("mute").size)
    }

    @Test
    fun speakerAndAudioDevicesRouteAndFollowTheDeviceList() {
        val svc = h.inCall()
        svc.setSpeakerOn(true)
        assertTrue(audio.isSpeakerphoneOn)
        assertTrue(svc.callInfo!!.isSpeakerOn)
        // Device events are a pair of the available list and the active device; turning the
        // speaker on makes SPEAKER active.
        assertEquals(listOf("EARPIECE", "SPEAKER") to "SPEAKER", listener.named("devices").last())
        svc.setAudioDevice("EARPIECE")
        assertFalse(audio.isSpeakerphoneOn)

        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        // The second argument notifies registered device callbacks, so the service learns of the
        // new output as it would on a real plug-in.
        shadowOf(audio).addOutputDevice(headset, true)
        shadowOf(audio).addOutputDevice(bluetooth, true)
        idle()
        // New outputs are appended after EARPIECE and SPEAKER, while the active device stays the
        // earpiece chosen above.
        assertEquals(listOf("EARPIECE", "SPEAKER", "WIRED", "BLUETOOTH") to "EARPIECE", listener.named("devices").last())
        svc.setAudioDevice("BLUETOOTH", true)
        // Routing to BLUETOOTH turns SCO on; removing that device below must turn it off again.
        assertTrue(audio.isBluetoothScoOn)

        // The active device goes away: the call falls back to the earpiece.
        shadowOf(audio).removeOutputDevice(bluetooth, true)
        idle()
        assertEquals("EARPIECE", svc.activeAudioDevice)
        assertFalse(audio.isBluetoothScoOn)
        assertEquals(listOf("EARPIECE", "SPEAKER", "WIRED") to "EARPIECE", listener.named("devices").last())
    }

    @Test
    fun cameraTurnsOffAndSwitches() {
        // Back camera registered first with id 0; the call still starts on the front camera.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        val svc = h.inCall("video")
        svc.setCameraOn(false)
        assertFalse(sent("video").enabled())
        assertFalse(svc.callInfo!!.isCameraOn)

        assertTrue(svc.isCameraFront())
        svc.switchCamera()
        assertFalse(svc.isCameraFront())
        svc.switchCamera()
        assertTrue(svc.isCameraFront())
        // Each switch reports the new facing: back after the first, front after the second.
        assertEquals(listOf<Any>(false, true), listener.named("cameraSwitched"))
    }

    @Test
    fun peerMuteAndHoldAreKeptAndShown() {
        val svc = h.inCall()
        svc.setPeerMuted(true)
        svc.setPeerHeld(true)
        // A repeated hold with the same value; only one peerHeld event may result.
        svc.setPeerHeld(true)
        // Listener events here are seen only after idle(), so the loop must run before the
        // assertions.
        idle()
        assertTrue(svc.isPeerMuted() && svc.isPeerHeld())
        assertEquals(listOf<Any>(true), listener.named("peerMuted"))
        assertEquals(listOf<Any>(true), listener.named("peerHeld"))
    }

    @Test
    fun focusLossInterruptsAndGainUndoesOnlyWhatTheLossChanged() {
        val svc = h.inCall("video")
        // A transient loss mutes the mic, stops the camera and tells the peer with hold(callId,
        // onHold = true, disabledVideo = true).
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(svc.isInterrupted())
        assertTrue(svc.callInfo!!.isMuted)
        assertFalse(svc.callInfo!!.isCameraOn)
        assertEquals(listOf<Any>("call-in-1", true, true), bridge.named("hold").last())
        // Regaining focus reverses both changes because the loss made them.
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(svc.isInterrupted())
        assertFalse(svc.callInfo!!.isMuted)
        assertTrue(svc.callInfo!!.isCameraOn)

        // A mute the user chose stays through an interruption.
        svc.setMicMuted(true, true)
        // A permanent loss interrupts as well, giving the second true in the interrupted list
        // below.
        focus(AudioManager.AUDIOFOCUS_LOSS)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(svc.callInfo!!.isMuted)
        assertTrue(svc.callInfo!!.isCameraOn)
        idle()
        assertEquals(listOf<Any>(true, false, true, false), listener.named("interrupted"))
    }

    @Test
    fun disconnectReconnectsAndGivesUpAfterNinetySeconds() {
        val svc = h.inCall()
        // DISCONNECTED enters reconnecting and CONNECTED leaves it, giving the true, false pair
        // once idle() delivers the events.
        h.ice(IceConnectionState.DISCONNECTED)
        assertTrue(svc.isReconnecting())
        h.ice(IceConnectionState.CONNECTED)
        assertFalse(svc.isReconnecting())
        idle()
        assertEquals(listOf<Any>(true, false), listener.named("reconnecting"))

        // A second drop with no recovery: the call survives 89 s and ends at 90 s with a
        // network_failure hangup.
        h.ice(IceConnectionState.DISCONNECTED)
        idle(89_000)
        assertEquals(CallState.IN_CALL, h.state)
        idle(1_000)
        assertEquals(listOf<Any>("call-in-1", "network_failure"), bridge.named("hangup").single())
        assertEquals(CallState.ENDED, h.state)
    }

    @Test
    fun stuckIceCheckingRestartsIceAtMostTwice() {
        val svc = h.incoming()
        svc.deliverOfferSdp("call-in-1", remoteSdp("audio"), "[]")
        svc.acceptCall()
        // Three rounds of CHECKING held for 6 s each; the assertions below expect only two
        // ICE-restart offers.
        repeat(3) {
            h.ice(IceConnectionState.CHECKING)
            idle(6_000)
        }
        // Pulls the ice-ufrag line out of each restart offer; a restart must bring new
        // credentials.
        val restarts = bridge.named("offer").map { (it[1] as String).lines().first { l -> l.startsWith("a=ice-ufrag:") } }
        assertEquals(2, restarts.size)
        assertNotEquals(restarts[0], restarts[1])
        // Both restarts must also differ from the ufrag in the original answer.
        assertNotEquals(bridge.sdp("answer").lines().first { it.startsWith("a=ice-ufrag:") }, restarts[0])
    }

    @Test
    fun unansweredRingAndStuckConnectingTimeOut() {
        // A call id no other test handled: the helper keeps handled ids for the whole process.
        h.incoming("call-unanswered")
        // 45 s of ringing with no answer sends a timeout hangup and posts a missed-call
        // notification tagged with the conversation id conv-1 from incoming().
        idle(45_000)
        assertEquals(listOf<Any>("call-unanswered", "timeout"), bridge.named("hangup").single())
        val nm = h.app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.activeNotifications.find { it.tag == "missed-conv-1" })

        // Accepted, but the offer never comes: connecting gives up after 30 s.
        h.incoming("call-in-2").acceptCall()
        assertEquals(CallState.CONNECTING, h.state)
        idle(29_000)
        assertEquals(CallState.CONNECTING, h.state)
        idle(1_000)
        assertEquals(listOf<Any>("call-in-2", "network_failure"), bridge.named("hangup").last())
    }

    @Test
    fun remoteAbortMissedAndCallOverEndTheCall() {
        h.inCall()
        // A remote abort ends the call locally and reports ended, but sends no hangup back, as the
        // peer started the end.
        h.send("REMOTE_ABORT", "callId" to "call-in-1", "reason" to "caller_hangup")
        assertEquals(CallState.ENDED, h.state)
        assertTrue(bridge.named("hangup").isEmpty())
        assertEquals("ended", bridge.states().last())

        h.incoming("call-in-2")
        // A MISSED intent for a ringing call sends a hangup with reason missed.
        h.send("MISSED", "callId" to "call-in-2")
        assertEquals(listOf<Any>("call-in-2", "missed"), bridge.named("hangup").single())

        // The server already knows the call is over: its /ringing answer dismisses the ring.
        h.api.endCall("call-in-3")
        h.incoming("call-in-3")
        // The /ringing reply arrives asynchronously; the loop sleeps and idles up to 100 times,
        // about 2 s, until the state leaves INCOMING_RINGING.
        repeat(100) { if (h.state == CallState.INCOMING_RINGING) { Thread.sleep(20); idle() } }
        assertEquals(CallState.ENDED, h.state)
        // Still only the missed hangup from call-in-2: the server-ended call sends none.
        assertEquals(1, bridge.named("hangup").size)
    }

    @Test
    fun eachStatsPollGivesOneQualitySampleAndOneInboundAudioReport() {
        h.inCall()
        // Stats below are injected into the engine, which sees no real traffic, and each
        // idle(1_000) runs one poll.
        h.ice(IceConnectionState.COMPLETED)
        h.network("remote-inbound-rtp", "RIA", 1_000_000, "kind" to "audio", "roundTripTime" to 0.12, "fractionLost" to 0.01)
        // The first outbound byte count is 0, giving the first sample a bitrate of 0.
        h.network("outbound-rtp", "OT0", 1_000_000, "kind" to "audio", "bytesSent" to 0L)
        idle(1_000)
        h.network("remote-inbound-rtp", "RIA", 2_000_000, "kind" to "audio", "roundTripTime" to 0.3, "fractionLost" to 0.03)
        h.network("outbound-rtp", "OT0", 2_000_000, "kind" to "audio", "bytesSent" to 125_000L)
        idle(1_000)
        h.network("remote-inbound-rtp", "RIA", 3_000_000, "kind" to "audio", "roundTripTime" to 0.9, "fractionLost" to 0.1)
        idle(1_000)
        // RTT expected is the running mean of the reports: 120, (120 + 300) / 2 = 210, (120 + 300
        // + 900) / 3 = 440 ms. Loss is fractionLost times 100. Bitrate is 125,000 bytes over one
        // second, 1,000,000 bit/s, shown as 1000, then 0 when no new outbound report comes.
        assertEquals(
            listOf(QualitySample(120, 1.0, 0, "Good"), QualitySample(210, 3.0, 1000, "Fair"), QualitySample(440, 10.0, 0, "Poor")),
            listener.named("quality")
        )
        assertEquals(3, bridge.named("inboundAudio").size)
        // No inbound-rtp report was injected, so the first report has zero packets and jitter and
        // an audio level of -1.0.
        assertEquals(listOf<Any?>("call-in-1", 0L, 0L, 0.0, -1.0), bridge.named("inboundAudio").first())
    }

    @Test
    fun microphoneCaptureReportsSilenceAndSignalAsDiagnostics() {
        val svc = h.inCall()
        // Feeds recorded samples to the callbacks directly, as the audio device module would
        // during capture.
        val samples = CallServiceWebRtcCallbacks(svc)
        // 8000 Hz mono 16-bit for 32,000 bytes is 16,000 samples, two seconds; each odd byte is
        // the high byte of a little-endian sample, so level 0 gives all-zero samples and 16 gives
        // 4096.
        fun twoSeconds(level: Int) = JavaAudioDeviceModule.AudioSamples(
            AudioFormat.ENCODING_PCM_16BIT, 1, 8000, ByteArray(32_000) { i -> if (i % 2 == 0) 0 else level.toByte() }
        )
        samples.onWebRtcAudioRecordSamplesReady(twoSeconds(0))
        samples.onWebRtcAudioRecordSamplesReady(twoSeconds(16))
        samples.onWebRtcAudioRecordSamplesReady(twoSeconds(16))
        // Three chunks yield only two capture lines, so not every chunk is reported; the first
        // must read SILENT and the next ok.
        val capture = bridge.diagnostics().filter { it.startsWith("capture:") }
        assertEquals(2, capture.size)
        assertTrue(capture[0], capture[0].startsWith("capture: capture SILENT"))
        assertTrue(capture[1], capture[1].startsWith("capture: capture ok"))
    }
}
