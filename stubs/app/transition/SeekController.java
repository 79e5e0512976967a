// Stand-in for androidx.transition's SeekController.
package app.transition;

public class SeekController {
    public TransitionGroup transitionSet;
    public long currentPlayTime;
    public Runnable resetCallback;
}
