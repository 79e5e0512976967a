/*
 * Receives Android audio-focus changes and routes them by kind: kind 0 forwards each change to the
 * CallService's own focus listener, and any other kind turns the change into calls on a c_2 object
 * held as target. The kind given to the constructor decides how target is cast, so a mismatched
 * pair fails with ClassCastException on the first callback.
 */
package com.renravo.call;

import android.media.AudioManager;

import w1.c_2;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;

    public AudioFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (this.kind) {
            case 0:
                ((CallService) this.target).getAudioFocusChangeListener().onAudioFocusChange(focusChange);
                break;
            default:
                c_2 controller = (c_2) this.target;
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // A duck takes the transient-loss path only when d is set with a equal to
                    // 1; otherwise c(4) runs and nothing else does.
                    if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        m1.c_2 request = controller.d;
                        if (request == null || request.a != 1) {
                            controller.c(4);
                            break;
                        }
                    }
                    // Reached by a plain transient loss every time, and by a duck only when the
                    // check above lets it through.
                    controller.b(0);
                    controller.c(3);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    controller.b(-1);
                    controller.a();
                    controller.c(1);
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    controller.c(2);
                    controller.b(1);
                } else {
                    // Any other value, such as AUDIOFOCUS_GAIN_TRANSIENT, which differs from
                    // AUDIOFOCUS_GAIN, only goes to m1.j.j with a message and tag.
                    m1.j.j(focusChange, "Unknown focus change type: ", "AudioFocusManager");
                }
                break;
        }
    }
}
