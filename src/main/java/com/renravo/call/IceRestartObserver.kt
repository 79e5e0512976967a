/*
 * Applies an ICE-restart offer locally and sends it through the bridge. The offer is sent right
 * away, without waiting for the local description to succeed; set failures are only logged by the
 * base adapter.
 */
package com.renravo.call

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class IceRestartObserver(
    private val pc: PeerConnection,
    private val service: CallService,
    private val info: CallService.CallInfo,
) : SdpObserverAdapter() {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(SdpObserverAdapter(), desc)
        // The checking start time is reset so the stuck timer measures from the restart.
        service.iceCheckingStartedAt = 0L
        service.withBridge { it.onNeedEncryptedOffer(info.callId, desc.description) }
    }
}
