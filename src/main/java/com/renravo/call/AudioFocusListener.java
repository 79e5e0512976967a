package com.renravo.call;

import android.media.AudioManager;

import w1.c_2;

/**
 * Shared focus listener; kind decides whether target is the call service or a c_2.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;

    public AudioFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        switch (this.kind) {
            case 0:
                ((CallService) this.target).getAudioFocusChangeListener().onAudioFocusChange(i);
                break;
            default:
                c_2 controller = (c_2) this.target;
                // Focus codes follow AudioManager: -3 loss-can-duck, -2 transient loss, -1 loss, 1
                // gain.
                if (i == -3 || i == -2) {
                    // A duck (-3) takes the transient-loss path only when d is set with a equal to
                    // 1; otherwise c(4) runs and nothing else does.
                    if (i != -2) {
                        m1.c_2 request = controller.d;
                        if (request == null || request.a != 1) {
                            controller.c(4);
                            break;
                        }
                    }
                    controller.b(0);
                    controller.c(3);
                } else if (i == -1) {
                    controller.b(-1);
                    controller.a();
                    controller.c(1);
                } else if (i == 1) {
                    controller.c(2);
                    controller.b(1);
                } else {
                    // Any other code only logs; no state changes.
                    m1.j.j(i, "Unknown focus change type: ", "AudioFocusManager");
                }
                break;
        }
    }
}
