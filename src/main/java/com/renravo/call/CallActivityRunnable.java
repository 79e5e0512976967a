/*
 * Runnable that calls one CallActivity method with no arguments, chosen by kind. Kind 0 confirms
 * proximity near, 1 finishes the activity, 2 reapplies mirroring after a camera switch and 3 shows
 * the error.
 */
package com.renravo.call;

public final class CallActivityRunnable implements Runnable {
    public final int kind;
    public final CallActivity activity;

    public CallActivityRunnable(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                this.activity.confirmProximityNear();
                break;
            case 1:
                this.activity.finishActivity();
                break;
            case 2:
                this.activity.applyMirrorAfterSwitch();
                break;
            case 3:
                this.activity.showError();
                break;
            // Kind 4 or any other value runs runProbe.
            default:
                this.activity.runProbe();
                break;
        }
    }
}
