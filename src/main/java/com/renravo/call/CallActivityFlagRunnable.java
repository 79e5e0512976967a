/*
 * Runnable that carries one boolean into CallActivity. Kind 0 updates peer-held, 1 interrupted and
 * 2 peer-muted.
 */
package com.renravo.call;

public final class CallActivityFlagRunnable implements Runnable {
    public final int kind;
    public final CallActivity activity;
    public final boolean value;

    public CallActivityFlagRunnable(CallActivity activity, boolean value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.updatePeerHeld(this.value);
                break;
            case 1:
                this.activity.updateInterrupted(this.value);
                break;
            case 2:
                this.activity.updatePeerMuted(this.value);
                break;
            // Any kind other than 0 to 2 updates reconnecting, so an unexpected kind still changes
            // a flag.
            default:
                this.activity.updateReconnecting(this.value);
                break;
        }
    }
}
