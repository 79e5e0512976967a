/*
 * Runnable that applies one audio-route step to a CallService through its AudioManager. Kind 0
 * calls routeToEarpiece and any other kind calls enableBluetoothSco; both are static methods given
 * the service and the manager.
 */
package com.renravo.call;

import android.media.AudioManager;

public final class CallServiceAudioRunnable implements Runnable {
    public final int kind;
    public final CallService service;
    public final AudioManager audioManager;

    public CallServiceAudioRunnable(CallService service, AudioManager audioManager, int kind) {
        this.kind = kind;
        this.service = service;
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CallService.routeToEarpiece(this.service, this.audioManager);
                break;
            default:
                CallService.enableBluetoothSco(this.service, this.audioManager);
                break;
        }
    }
}
