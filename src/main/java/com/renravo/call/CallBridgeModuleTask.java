package com.renravo.call;

/**
 * Deferred bridge-module work; the module is captured so the task can run on another thread.
 */
public final class CallBridgeModuleTask implements Runnable {
    public final int kind;
    public final CallBridgeModule module;

    public CallBridgeModuleTask(CallBridgeModule module, int kind) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public final void run() {
        // Kind 0 starts an outgoing call; any other value starts the incoming-call service.
        switch (this.kind) {
            case 0:
                CallBridgeModule.runStartOutgoingCall(this.module);
                break;
            default:
                CallBridgeModule.runStartIncomingCallService(this.module);
                break;
        }
    }
}
