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
        // reconnecting. Each tells the service's listener, if one is set.
        CallService.CallServiceListener listener = this.service.getListener();
        if (listener == null) return;
        switch (this.kind) {
            case 0:
                listener.onPeerHeldChanged(this.value);
                break;
            case 1:
                listener.onPeerMutedChanged(this.value);
                break;
            case 2:
                listener.onInterruptedChanged(this.value);
                break;
            default:
                listener.onReconnectingChanged(this.value);
                break;
        }
    }
}
