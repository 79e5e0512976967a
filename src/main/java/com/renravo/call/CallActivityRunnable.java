package com.renravo.call;

/**
 * Posts deferred call-screen work; kind selects the task and never changes after construction.
 */
public final class CallActivityRunnable implements Runnable {
    public final int kind;
    public final CallActivity activity;

    public CallActivityRunnable(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Kinds 0 to 3 are named tasks; any other value runs the remote-video probe.
        switch (this.kind) {
            case 0:
                CallActivity.confirmProximityNear(this.activity);
                break;
            case 1:
                CallActivity.finishActivity(this.activity);
                break;
            case 2:
                CallActivity.applyMirrorAfterSwitch(this.activity);
                break;
            case 3:
                CallActivity.showError(this.activity);
                break;
            default:
                CallActivity$attachRemoteVideo$probe$1.runProbe(this.activity);
                break;
        }
    }
}
