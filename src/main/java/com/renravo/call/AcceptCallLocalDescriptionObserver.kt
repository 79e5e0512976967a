package com.renravo.call

import org.webrtc.SessionDescription

internal class AcceptCallLocalDescriptionObserver(
    private val service: CallService,
    private val info: CallService.CallInfo,
    private val desc: SessionDescription,
) : SdpObserverAdapter() {
    /**
     * Runs once the local answer is applied. It marks the call CONNECTING, then hands the answer
     * SDP to the bridge for sending.
     */
    override fun onSetSuccess() {
        service.localDescSet = true
        // Update state to CONNECTING
        service.callInfo = info.copy(
            state = CallService.CallState.CONNECTING,
        )
        service.withBridge { it.onNeedEncryptedAnswer(info.callId, desc.description) }
        service.notifyStateChanged()
        service.startStatsPolling()
    }
}
