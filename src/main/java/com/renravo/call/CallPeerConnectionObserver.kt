/*
 * Maps WebRTC peer connection events onto the call lifecycle kept by CallService. ICE state
 * changes drive a stuck-check timer, the reconnect window, the connect timeout and the move to
 * IN_CALL. Failures lead to either a reconnect attempt or a hangup, depending on whether the call
 * had reached IN_CALL. Local ICE candidates are forwarded through the bridge. Incoming remote
 * tracks are enabled, and video tracks are stored and announced to the listener.
 */
package com.renravo.call

import android.os.SystemClock
import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

internal class CallPeerConnectionObserver(
    private val service: CallService,
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) {
        Log.d("CallService", "Signaling: $state")
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        Log.d("CallService", "ICE connection: $state")
        when (state) {
            PeerConnection.IceConnectionState.CHECKING -> {
                // Zero means unset, so repeated CHECKING events keep the first start time. Each
                // event still posts another stuck check after ICE_STUCK_MS.
                if (service.iceCheckingStartedAt == 0L) service.iceCheckingStartedAt = SystemClock.elapsedRealtime()
                service.handler.postDelayed({ service.checkIceStuck() }, CallService.ICE_STUCK_MS)
            }
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> {
                service.iceCheckingStartedAt = 0L
                // Callbacks posted with the "reconnect" token are cancelled only if a disconnect
                // timer was started, and the flag is then reset so a later disconnect can start a
                // new one.
                if (service.disconnectTimerStarted) {
                    service.handler.removeCallbacksAndMessages("reconnect")
                    service.disconnectTimerStarted = false
                }
                service.clearConnectTimeout()
                service.setReconnecting(false)
                service.updateState(CallService.CallState.IN_CALL)
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                service.enterReconnectWindow("DISCONNECTED")
            }
            PeerConnection.IceConnectionState.FAILED -> {
                // A call that was already IN_CALL gets a reconnect attempt. A failure during
                // setup, such as while CONNECTING, ends the call straight away with reason
                // network_failure.
                if (service.callInfo?.state == CallService.CallState.IN_CALL) service.enterReconnectWindow("FAILED")
                else service.hangup("network_failure")
            }
            else -> {}
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        Log.d("CallService", "ICE gathering: $state")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Candidates that arrive with no current call are dropped, not queued.
        val info = service.callInfo ?: return
        service.withBridge { it.onNeedEncryptedIce(info.callId, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex) }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        Log.d("CallService", "Connection: $newState")
        if (newState == PeerConnection.PeerConnectionState.FAILED) {
            // A peer connection FAILED state matters only once IN_CALL. Earlier failures are left
            // to the ICE handler above.
            if (service.callInfo?.state == CallService.CallState.IN_CALL) service.enterReconnectWindow("PC_FAILED")
        } else if (newState == PeerConnection.PeerConnectionState.CLOSED) {
            if (service.callInfo?.state == CallService.CallState.IN_CALL) service.hangup("network_failure")
        }
    }

    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onDataChannel(dc: DataChannel) {}
    override fun onRenegotiationNeeded() {}
    override fun onTrack(transceiver: RtpTransceiver) {}
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        val track = receiver.track()
        if (track == null) return
        if (track is VideoTrack) {
            // The remote video track is kept on the service before the listener is told, and the
            // listener callback is posted to the service handler.
            service.remoteVideoTrack = track
            track.setEnabled(true)
            service.handler.post { service.listener?.onRemoteVideoTrackReady(track) }
        } else if (track is AudioTrack) {
            track.setEnabled(true)
        }
    }
}
