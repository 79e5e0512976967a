// Stand-in for kotlinx.coroutines' StateFlowImpl: one state swapped by compare-and-set.
package flow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class StateHolder {
  public static final AtomicReferenceFieldUpdater<StateHolder, Object> STATE_UPDATER =
      AtomicReferenceFieldUpdater.newUpdater(StateHolder.class, Object.class, "state");

  public volatile Object state;

  public StateHolder(Object initialState) {
    state = initialState;
  }

  /**
   * Compares by identity and wakes no collectors, unlike StateFlowImpl, which compares with equals
   * and resumes them.
   */
  public boolean compareAndSet(Object expect, Object update) {
    return STATE_UPDATER.compareAndSet(this, expect, update);
  }
}
