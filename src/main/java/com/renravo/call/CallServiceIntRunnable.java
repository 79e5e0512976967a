package com.renravo.call;

/**
 * Runs a service step that takes one int argument.
 */
public final class CallServiceIntRunnable implements Runnable {
    public final int kind;
    public final CallService service;
    public final int value;

    public CallServiceIntRunnable(CallService service, int value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 finishes teardown; any other value dismisses a dead incoming call.
        switch (this.kind) {
            case 0:
                CallService.finishTeardown(this.service, this.value);
                break;
            default:
                CallService.dismissDeadIncomingCall2(this.service, this.value);
                break;
        }
    }
}
