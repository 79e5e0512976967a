// Stand-in for Notifee's ForegroundServiceEvent.
package app.notifee.core.event;

public class ForegroundServiceEvent {
    public void setCompletionResult() {
    }
}
