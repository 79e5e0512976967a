/*
 * Runnable that carries two strings into CallService. Kind 0 forwards them to the signaling bridge
 * as a diagnostic, and any other kind passes them to endCallViaApi.
 */
package com.renravo.call;

public final class CallServiceStringPairRunnable implements Runnable {
    public final int kind;
    public final CallService service;
    public final String first;
    public final String second;

    public CallServiceStringPairRunnable(CallService service, String first, String second, int kind) {
        this.kind = kind;
        this.service = service;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // With no bridge the diagnostic is dropped silently.
                if (this.service.getSignalingBridge() != null) this.service.getSignalingBridge().onCallDiagnostic(this.first, this.second);
                break;
            default:
                this.service.endCallViaApi(this.first, this.second);
                break;
        }
    }
}
