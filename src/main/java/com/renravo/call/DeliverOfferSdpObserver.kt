/*
 * Applies the remote offer for an incoming call. Once it is set, ICE candidates buffered in
 * pendingRemoteCandidates are added, since candidates can be added only after a remote description
 * exists. An accept requested earlier is then replayed.
 */
package com.renravo.call

import android.util.Log
import org.webrtc.PeerConnection

internal class DeliverOfferSdpObserver(
    private val service: CallService,
    private val pc: PeerConnection,
) : SdpObserverAdapter() {
    override fun onSetSuccess() {
        service.remoteDescSet = true
        // Candidates are added in the order they were queued, and the list is cleared so none is
        // applied twice.
        for (c in service.pendingRemoteCandidates) pc.addIceCandidate(c)
        service.pendingRemoteCandidates.clear()
        if (service.pendingAccept) {
            Log.d("CallService", "Processing queued accept")
            // acceptCall is posted rather than called directly, so it runs later on the service
            // handler.
            service.handler.post(service::acceptCall)
        }
    }

    override fun onSetFailure(error: String?) {
        Log.e("CallService", "setRemoteDescription failed: $error")
        service.listener?.onError("Failed to set remote description: $error")
    }
}
