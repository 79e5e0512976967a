package com.renravo.call;

import kotlin.jvm.functions.Function1;

import org.webrtc.SessionDescription;

/**
 * Sends a created session description over a signaling bridge; invoke casts its argument to
 * SignalingBridge.
 */
public final class SessionDescriptionFunction implements Function1 {
    public final int kind;
    public final CallService.CallInfo info;
    public final SessionDescription description;

    public SessionDescriptionFunction(CallService.CallInfo info, SessionDescription description, int kind) {
        this.kind = kind;
        this.info = info;
        this.description = description;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 sends the answer when accepting, 1 the outgoing offer; any other value sends an
        // ICE-restart offer.
        switch (this.kind) {
            case 0:
                return CallService$acceptCall$4$onCreateSuccess$1.sendEncryptedAnswer(this.info, this.description, (CallService.SignalingBridge) obj);
            case 1:
                return CallService$handleStartOutgoing$2$onCreateSuccess$1.sendEncryptedOffer(this.info, this.description, (CallService.SignalingBridge) obj);
            default:
                return CallService$requestIceRestart$1.sendRestartOffer(this.info, this.description, (CallService.SignalingBridge) obj);
        }
    }
}
