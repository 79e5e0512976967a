// Stand-in for CameraX's DeferrableSurface (app.camera.DeferrableSurface is this class):
// termination future, lock, close and its flag, use count, and the live counts.
package camera;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class DeferrableSurface {
  public static final AtomicInteger activeCount = new AtomicInteger();
  public static final AtomicInteger totalCount = new AtomicInteger();

  public final CompletableFuture<Void> terminationFuture = new CompletableFuture<>();
  public final Object lock = new Object();
  public boolean closed;
  public int useCount;

  public void close() {
    closed = true;
  }

  public void logCounts(int active, int total, String message) {
    logging.Log2.debug("DeferrableSurface", message + "[total_surfaces=" + total + ", used_surfaces=" + active + "](" + this + "}");
  }
}
