/*
 * Sends the caller's offer through the bridge only after it is applied locally. If no call is
 * current by then, nothing is sent.
 */
package com.renravo.call

import org.webrtc.SessionDescription

internal class OutgoingLocalDescriptionObserver(
    private val service: CallService,
    private val desc: SessionDescription,
) : SdpObserverAdapter() {
    override fun onSetSuccess() {
        service.localDescSet = true
        val info = service.callInfo ?: return
        service.withBridge { it.onNeedEncryptedOffer(info.callId, desc.description) }
    }
}
