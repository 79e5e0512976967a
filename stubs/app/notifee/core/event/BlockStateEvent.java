// Stand-in for Notifee's BlockStateEvent.
package app.notifee.core.event;

public class BlockStateEvent {
    public void setCompletionResult() {
    }
}
