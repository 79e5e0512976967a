// Stand-in for CameraX's Futures: detached = nonCancellationPropagating, addCallback.
package futures;

import java.util.concurrent.Executor;

public final class TaskFutures {
  private TaskFutures() {}

  public static Object detached(Object future) {
    return future;
  }

  public static void addCallback(Object future, Object callback, Executor executor) {}
}
