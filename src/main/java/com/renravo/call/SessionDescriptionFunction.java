/*
 * Kotlin function applied to a CallService.SignalingBridge that passes the captured SDP text and
 * the call id to the bridge. Kind 0 asks for an encrypted answer, and kind 1 or any other kind
 * asks for an encrypted offer.
 */
package com.renravo.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.webrtc.SessionDescription;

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
        CallService.SignalingBridge bridge = (CallService.SignalingBridge) obj;
        switch (this.kind) {
            case 0:
                // Only the description string is sent, not the SessionDescription's type, so kind
                // alone marks answer versus offer.
                bridge.onNeedEncryptedAnswer(this.info.getCallId(), this.description.description);
                break;
            case 1:
                bridge.onNeedEncryptedOffer(this.info.getCallId(), this.description.description);
                break;
            default:
                bridge.onNeedEncryptedOffer(this.info.getCallId(), this.description.description);
                break;
        }
        return Unit.INSTANCE;
    }
}
