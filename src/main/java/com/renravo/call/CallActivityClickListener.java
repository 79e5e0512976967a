/*
 * One View.OnClickListener class serves every CallActivity button. The kind given at construction
 * picks which CallActivity handler gets the clicked view, so each instance stays bound to one
 * action.
 */
package com.renravo.call;

import android.view.View;

public final class CallActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final CallActivity activity;

    public CallActivityClickListener(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.onEndCallClick(view);
                break;
            case 1:
                this.activity.onMuteClick(view);
                break;
            case 2:
                this.activity.onAudioDeviceClick(view);
                break;
            case 3:
                this.activity.handleCameraToggleClick(view);
                break;
            case 4:
                this.activity.onSwitchCameraClick(view);
                break;
            case 5:
                this.activity.onMinimizeClick(view);
                break;
            case 6:
                this.activity.onAcceptClick(view);
                break;
            case 7:
                this.activity.onDeclineClick(view);
                break;
            // Kinds 0 to 7 each name a handler. Any other value, including negatives, falls
            // through to onHangupClick.
            default:
                this.activity.onHangupClick(view);
                break;
        }
    }
}
