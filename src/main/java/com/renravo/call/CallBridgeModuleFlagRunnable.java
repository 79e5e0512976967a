package com.renravo.call;

/**
 * Holds no module reference; delivery goes through static methods on the bridge module.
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
        // Kind 0 delivers peer hold; any other value delivers peer mute.
        switch (this.kind) {
            case 0:
                CallBridgeModule.deliverPeerHoldStatic(this.value);
                break;
            default:
                CallBridgeModule.deliverPeerMuteStatic(this.value);
                break;
        }
    }
}
