/*
 * Runnable that pushes one boolean into the current CallService instance. Kind 0 sets peer held
 * and any other kind sets peer muted.
 */
package com.renravo.call;

/**
 * Holds no module reference; delivery goes to the running CallService.
 */
public final class CallBridgeModuleFlagRunnable implements Runnable {
    public final int kind;
    public final boolean value;

    public CallBridgeModuleFlagRunnable(int kind, boolean value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        CallService svc = CallService.Companion.getInstance();
        // With no instance the flag is dropped, not kept for later.
        if (svc == null) return;
        switch (this.kind) {
            case 0:
                svc.setPeerHeld(this.value);
                break;
            default:
                svc.setPeerMuted(this.value);
                break;
        }
    }
}
