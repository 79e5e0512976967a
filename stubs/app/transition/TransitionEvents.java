// Stand-in for androidx.transition's TransitionNotification constants.
package app.transition;

import app.events.EventKind;

public final class TransitionEvents {
    private TransitionEvents() {}

    public static final EventKind END = new EventKind();
}
