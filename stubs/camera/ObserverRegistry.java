// Stand-in for CameraX's camera-state registry: owners under a lock, and the release
// completer and future.
package camera;

import androidx.concurrent.futures.k;
import java.util.HashSet;
import java.util.Set;

public class ObserverRegistry {
  public final Object lock = new Object();
  public final Set<Object> owners = new HashSet<>();
  public k releaseCompleter;
  public Object releaseFuture;
}
