package com.renravo.call;

import kotlin.jvm.functions.Function1;

/**
 * Applies one call-info action to a signaling bridge; invoke casts its argument to SignalingBridge
 * and returns the handler's result.
 */
public final class CallInfoFunction implements Function1 {
    public final int kind;
    public final CallService.CallInfo info;

    public CallInfoFunction(CallService.CallInfo info, int kind) {
        this.kind = kind;
        this.info = info;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 to 2 are named actions; any other value cleans up an existing call.
        switch (this.kind) {
            case 0:
                return CallService.teardownBridgeEvent(this.info, (CallService.SignalingBridge) obj);
            case 1:
                return CallService.notifyBridgeInCall(this.info, (CallService.SignalingBridge) obj);
            case 2:
                return CallService.updateStateEvent(this.info, (CallService.SignalingBridge) obj);
            default:
                return CallService.cleanupExistingCall2(this.info, (CallService.SignalingBridge) obj);
        }
    }
}
