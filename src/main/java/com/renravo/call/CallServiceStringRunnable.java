/*
 * Runnable that acts on CallService for one call id string. Kind 0 dismisses a dead incoming call
 * and kind 2 posts ringing. Kinds 1 and 3 are guards that hang up with "network_failure" only if
 * the same call is still current.
 */
package com.renravo.call;

public final class CallServiceStringRunnable implements Runnable {
    public final int kind;
    public final CallService service;
    public final String value;

    public CallServiceStringRunnable(CallService service, String value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.dismissDeadIncomingCall(this.value);
                break;
            case 1:
                // Needs the disconnect-timer flag still set and the current call id equal to
                // value; otherwise nothing happens.
                if (this.service.getDisconnectTimerStarted() && this.service.getCallInfo() != null && this.service.getCallInfo().getCallId().equals(this.value)) this.service.hangup("network_failure");
                break;
            case 2:
                this.service.postRingingToApi(this.value);
                break;
            default:
                // Kind 3 or any other value hangs up only if that call is still in CONNECTING.
                if (this.service.getCallInfo() != null && this.service.getCallInfo().getCallId().equals(this.value) && this.service.getCallInfo().getState() == CallService.CallState.CONNECTING) this.service.hangup("network_failure");
                break;
        }
    }
}
