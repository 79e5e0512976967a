package app.runnables;

import com.renravo.CallActionReceiver;
import com.renravo.call.CallService;
import com.renravo.call.CallService$cameraEventsHandler$1;
import com.renravo.call.CallService$deliverOfferSdp$1;
import com.renravo.call.CallService$pcObserver$1;

/**
 * Runs one CallService action chosen by taskId, so call steps can be posted to a thread or handler
 * as Runnables without a separate class for each action.
 */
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
        // The service is passed to a static handler for each id. Ids 0 to 12 each have their own
        // action.
        switch (this.taskId) {
            case 0:
                CallActionReceiver.handleServiceAction(callService);
                return;
            case 1:
                CallService.startCall(callService);
                return;
            case 2:
                CallService.endCall(callService);
                return;
            case 3:
                CallService.createOffer(callService);
                return;
            case 4:
                CallService.createPeerConnection(callService);
                return;
            case 5:
                CallService.closePeerConnection(callService);
                return;
            case 6:
                CallService.startCapture(callService);
                return;
            case 7:
                CallService.stopCapture(callService);
                return;
            case 8:
                CallService.switchCamera(callService);
                return;
            case 9:
                CallService$cameraEventsHandler$1.handleCameraError(callService);
                return;
            case 10:
                CallService$cameraEventsHandler$1.handleCameraClosed(callService);
                return;
            case 11:
                CallService$cameraEventsHandler$1.handleFirstFrame(callService);
                return;
            case 12:
                CallService$deliverOfferSdp$1.sendOffer(callService);
                return;
            // Id 13 and every id outside 0 to 12 fall through to handleConnectionChange.
            default:
                CallService$pcObserver$1.handleConnectionChange(callService);
                return;
        }
    }
}
