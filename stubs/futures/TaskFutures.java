// Stand-in for CameraX's Futures (app.futures.TaskFutures is this class): detached =
// nonCancellationPropagating, addCallback, wrap and immediate.
package futures;

import app.concurrent.TaskResult;
import app.futures.TaskFailure;
import java.util.concurrent.Executor;

public class TaskFutures {
  protected TaskFutures() {}

  public static Object detached(Object future) {
    return future;
  }

  public static void addCallback(Object future, Object callback, Executor executor) {}

  public static TaskResult wrap(TaskResult future) {
    return future;
  }

  public static TaskFailure immediate(Object value) {
    return new TaskFailure(0, value);
  }
}
