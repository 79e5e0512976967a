/*
 * Wraps one CallService action in a Runnable so it can be posted or delayed, with the taskId fixed
 * at construction choosing which action run() performs. The timeout ids hang up only if the call
 * is still in the matching ringing state when the task finally runs, so a delayed timeout does
 * nothing once the call has moved on. Ids 1, 4 and 6 do the same local-video delivery.
 */
package app.runnables;

import com.renravo.call.CallCameraEventsHandler;
import com.renravo.call.CallService;

public final class CallServiceTask implements Runnable {
    public final int taskId;
    public final CallService service;

    public CallServiceTask(CallService callService, int taskId) {
        this.taskId = taskId;
        this.service = callService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CallService callService = this.service;
        switch (this.taskId) {
            case 0:
                callService.hangup("callee_declined");
                return;
            case 1:
                // Delivery happens only when both a local track and a listener exist at run time;
                // otherwise the task does nothing and nothing here schedules a retry.
                if (callService.getLocalVideoTrack() != null && callService.getListener() != null) callService.getListener().onLocalVideoTrackReady(callService.getLocalVideoTrack());
                return;
            case 2:
                // The state is read when the task runs, not when it was posted, so an incoming
                // call answered before the delay expires is left alone; id 3 applies the same
                // guard to outgoing ringing.
                if (callService.getCallInfo() != null && callService.getCallInfo().getState() == CallService.CallState.INCOMING_RINGING) callService.hangup("timeout");
                return;
            case 3:
                if (callService.getCallInfo() != null && callService.getCallInfo().getState() == CallService.CallState.OUTGOING_RINGING) callService.hangup("timeout");
                return;
            case 4:
                if (callService.getLocalVideoTrack() != null && callService.getListener() != null) callService.getListener().onLocalVideoTrackReady(callService.getLocalVideoTrack());
                return;
            case 5:
                callService.verifyCameraFrames();
                return;
            case 6:
                if (callService.getLocalVideoTrack() != null && callService.getListener() != null) callService.getListener().onLocalVideoTrackReady(callService.getLocalVideoTrack());
                return;
            case 7:
                // Redelivery is skipped entirely when no listener is attached.
                if (callService.getListener() != null) callService.redeliverVideoTracks(callService.getListener());
                return;
            case 8:
                callService.switchCamera();
                return;
            case 9:
                // Ids 9 to 11 build a fresh CallCameraEventsHandler around the same service on
                // each run, so nothing is kept between runs.
                new CallCameraEventsHandler(callService).restartCameraOnDisconnect();
                return;
            case 10:
                new CallCameraEventsHandler(callService).restartCameraOnFreeze();
                return;
            case 11:
                new CallCameraEventsHandler(callService).notifyLocalVideoTrackReady();
                return;
            case 12:
                callService.acceptCall();
                return;
            // The default covers every id other than 0 to 12, including negative ones, and runs
            // the ICE check.
            default:
                callService.checkIceStuck();
                return;
        }
    }
}
