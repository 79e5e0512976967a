// Stand-in for an image loader store: its tracker's requests by uri.
package loader;

import java.util.HashMap;
import java.util.Map;

public class LoaderStore {
  public final Tracker tracker = new Tracker();

  public static class Tracker {
    public final Map<Object, Object> requests = new HashMap<>();
  }
}
