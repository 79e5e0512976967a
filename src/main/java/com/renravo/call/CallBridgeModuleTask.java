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
        // Kind 0 follows an outgoing call's start; any other value the incoming-call service's
        // start. Both attach the module to the service as its bridge.
        switch (this.kind) {
            case 0:
                this.module.ensureBridge();
                break;
            default:
                this.module.ensureBridge();
                break;
        }
    }
}
