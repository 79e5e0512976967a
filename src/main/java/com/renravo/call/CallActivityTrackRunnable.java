/*
 * Runnable that hands a WebRTC VideoTrack to CallActivity. Kind 0 sets it as the remote track and
 * any other kind sets it as the local one.
 */
package com.renravo.call;

import org.webrtc.VideoTrack;

public final class CallActivityTrackRunnable implements Runnable {
    public final int kind;
    public final CallActivity activity;
    public final VideoTrack track;

    public CallActivityTrackRunnable(CallActivity activity, VideoTrack track, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.updateRemoteVideoTrack(this.track);
                break;
            // Every kind except 0, not just 1, lands here.
            default:
                this.activity.updateLocalVideoTrack(this.track);
                break;
        }
    }
}
