// Stand-in for androidx.transition's TransitionSet as the seek end handling uses it.
package app.transition;

import java.util.ArrayList;
import java.util.Collection;

public class TransitionGroup extends TransitionBase {
    public long totalDuration;
    public final Collection pendingChildren = new ArrayList();
    public final ArrayList<TransitionBase> children = new ArrayList<>();

    public TransitionBase getChild(int index) {
        return children.get(index);
    }

    public void seekTo(long playTime, long lastPlayTime) {
    }
}
