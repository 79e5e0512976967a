/*
 * Handles the outcome of creating the answer for an incoming call. On success it applies the
 * answer as the local description and hands the same call info and description to
 * AcceptCallLocalDescriptionObserver. On failure it logs and tells the listener.
 */
package com.renravo.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class AcceptCallAnswerObserver(
    private val pc: PeerConnection,
    private val service: CallService,
    private val info: CallService.CallInfo,
) : SdpObserverAdapter() {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(AcceptCallLocalDescriptionObserver(service, info, desc), desc)
    }

    override fun onCreateFailure(error: String?) {
        Log.e("CallService", "createAnswer failed: $error")
        service.listener?.onError("Failed to create answer: $error")
    }
}
