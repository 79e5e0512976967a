package com.renravo.call;

/**
 * Runs a service step that takes one string argument.
 */
public final class CallServiceStringRunnable implements Runnable {
    public final int kind;
    public final CallService service;
    public final String value;

    public CallServiceStringRunnable(CallService service, String value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 are ringing, reconnect window and ringing-via-API; any other value handles
        // a connect timeout.
        switch (this.kind) {
            case 0:
                CallService.dispatchRinging(this.service, this.value);
                break;
            case 1:
                CallService.enterReconnectWindow2(this.service, this.value);
                break;
            case 2:
                CallService.notifyRingingViaApi2(this.service, this.value);
                break;
            default:
                CallService.onConnectTimeout(this.service, this.value);
                break;
        }
    }
}
