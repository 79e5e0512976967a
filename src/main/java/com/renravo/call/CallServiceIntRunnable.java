package com.renravo.call;

import android.app.Service;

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
        // Kind 0 finishes teardown; any other value dismisses a dead incoming call. Both stop the
        // service for the start id they were given.
        switch (this.kind) {
            case 0:
                this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE); this.service.stopSelf(this.value);
                break;
            default:
                this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE); this.service.stopSelf(this.value);
                break;
        }
    }
}
