package com.renravo.call;

import android.view.View;

/**
 * Routes every call-screen button to its handler through one listener class; kind picks the
 * handler and is fixed at construction.
 */
public final class CallActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final CallActivity activity;

    public CallActivityClickListener(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Kinds 0 to 7 map to specific buttons; any other value, including negatives, falls
        // through to hang-up.
        switch (this.kind) {
            case 0:
                CallActivity.onEndCallClick(this.activity, view);
                break;
            case 1:
                CallActivity.onMuteClick(this.activity, view);
                break;
            case 2:
                CallActivity.onAudioDeviceClick(this.activity, view);
                break;
            case 3:
                CallActivity.handleCameraToggleClick(this.activity, view);
                break;
            case 4:
                CallActivity.onSwitchCameraClick(this.activity, view);
                break;
            case 5:
                CallActivity.onMinimizeClick(this.activity, view);
                break;
            case 6:
                CallActivity.onAcceptClick(this.activity, view);
                break;
            case 7:
                CallActivity.onDeclineClick(this.activity, view);
                break;
            default:
                CallActivity.onHangupClick(this.activity, view);
                break;
        }
    }
}
