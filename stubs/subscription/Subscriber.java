// Stand-in for ExoPlayer's ListenerSet.ListenerHolder: the listener, the event flags gathered,
// whether it was released or notified.
package subscription;

import java.util.ArrayList;
import java.util.List;

public class Subscriber<T> {
  public boolean cancelled;
  public final List<Integer> listener = new ArrayList<>();
  public boolean notified;
  public T value;
}
