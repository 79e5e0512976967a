/*
 * Runnable with two unrelated jobs, chosen by constructor. The CallService constructor (kind 0)
 * turns the speakerphone on or off. The r0_2 constructor (kind 1) takes a control object, a
 * boolean and a completer. Each constructor fixes kind, so target and argument are cast back to
 * the types that constructor stored.
 */
package com.renravo.call;

import android.media.AudioManager;

import u.p0_2;
import u.r0_2;

public final class CameraSwitchTask implements Runnable {

    public final int kind;

    public final Object target;

    public final Object argument;

    public final boolean flag;

    public CameraSwitchTask(CallService callService, AudioManager audioManager, boolean speakerOn) {
        this.kind = 0;
        this.target = callService;
        this.argument = audioManager;
        this.flag = speakerOn;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The speaker setting applies only if the user has not picked a device and no
                // external device is connected, so either of those wins over this call.
                if (!((CallService) this.target).getUserSelectedDevice() && ((CallService) this.target).connectedExternalDevice() == null) ((AudioManager) this.argument).setSpeakerphoneOn(this.flag);
                break;
            default:
                r0_2 control = (r0_2) this.target;
                androidx.concurrent.futures.k completer = (androidx.concurrent.futures.k) this.argument;
                control.a.y(control.u_3);
                control.t_3 = this.flag;
                if (!control.d) {
                    completer.c(new B.n_2("Camera is not active."));
                    break;
                } else {
                    long time = control.a.C();
                    p0_2 callback = control.u_3 = new p0_2(control, time, completer);
                    control.a.p(callback);
                    break;
                }
        }
    }

    public CameraSwitchTask(r0_2 control, boolean state, androidx.concurrent.futures.k completer) {
        this.kind = 1;
        this.target = control;
        this.flag = state;
        this.argument = completer;
    }
}
