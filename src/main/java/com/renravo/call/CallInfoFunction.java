/*
 * Kotlin function applied to a CallService.SignalingBridge that reports one event for the captured
 * call's id. Kind 1 reports the state "in_call", kind 2 asks for an encrypted mute with true, and
 * kind 0 or any other kind reports "ended".
 */
package com.renravo.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CallInfoFunction implements Function1 {
    public final int kind;
    public final CallService.CallInfo info;

    public CallInfoFunction(CallService.CallInfo info, int kind) {
        this.kind = kind;
        this.info = info;
    }

    @Override
    public final Object invoke(Object obj) {
        CallService.SignalingBridge bridge = (CallService.SignalingBridge) obj;
        switch (this.kind) {
            case 0:
                bridge.onCallStateChanged(this.info.getCallId(), "ended");
                break;
            case 1:
                bridge.onCallStateChanged(this.info.getCallId(), "in_call");
                break;
            case 2:
                bridge.onNeedEncryptedMute(this.info.getCallId(), true);
                break;
            default:
                bridge.onCallStateChanged(this.info.getCallId(), "ended");
                break;
        }
        // Returns Unit so it can stand as a Kotlin lambda that returns Unit.
        return Unit.INSTANCE;
    }
}
