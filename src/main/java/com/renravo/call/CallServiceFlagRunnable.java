package com.renravo.call;

/**
 * Applies one boolean call flag on the service; kind picks the flag.
 */
public final class CallServiceFlagRunnable implements Runnable {
    public final int kind;
    public final CallService service;
    public final boolean value;

    public CallServiceFlagRunnable(CallService service, boolean value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 are peer-held, peer-muted and interrupted; any other value sets
        // reconnecting.
        switch (this.kind) {
            case 0:
                CallService.applyPeerHeld(this.service, this.value);
                break;
            case 1:
                CallService.setPeerMuted2(this.service, this.value);
                break;
            case 2:
                CallService.setInterrupted2(this.service, this.value);
                break;
            default:
                CallService.applyReconnecting(this.service, this.value);
                break;
        }
    }
}
