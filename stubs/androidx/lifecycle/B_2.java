// Stand-in for androidx LiveData under its shrunk name: a = assertMainThread, b = the observers
// (observer to wrapper, safe to remove from while iterating), i = removeObserver.
package androidx.lifecycle;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class B_2 {
  public final CopyOnWriteArrayList<Map.Entry<E_2, A_2>> b = new CopyOnWriteArrayList<>();

  public static void a(String methodName) {}

  public void i(E_2 observer) {
    b.removeIf(entry -> entry.getKey() == observer);
  }
}
