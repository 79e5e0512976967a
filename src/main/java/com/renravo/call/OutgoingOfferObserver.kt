/*
 * First step of an outgoing call. It applies the created offer locally through
 * OutgoingLocalDescriptionObserver. A creation failure is logged and reported to the listener as
 * an error.
 */
package com.renravo.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class OutgoingOfferObserver(
    private val pc: PeerConnection,
    private val service: CallService,
) : SdpObserverAdapter() {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(OutgoingLocalDescriptionObserver(service, desc), desc)
    }

    override fun onCreateFailure(error: String?) {
        Log.e("CallService", "createOffer failed: $error")
        service.listener?.onError("Failed to create offer: $error")
    }
}
