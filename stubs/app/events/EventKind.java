// Stand-in for androidx.transition's Transition.TransitionNotification.
package app.events;

public class EventKind {
}
