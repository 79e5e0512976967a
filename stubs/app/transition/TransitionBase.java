// Stand-in for androidx.transition's Transition as the seek end handling uses it.
package app.transition;

public class TransitionBase {
    public TransitionBase seekParent;

    public void notifyListeners(TransitionBase transition, app.events.EventKind event, boolean isReversed) {
    }
}
