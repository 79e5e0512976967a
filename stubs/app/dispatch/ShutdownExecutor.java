// Stand-in for CameraX's CameraExecutor: an executor over a delegate shut down under a lock.
package app.dispatch;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShutdownExecutor implements Executor {
  public final Object lock = new Object();
  public ExecutorService delegate = Executors.newSingleThreadExecutor();

  @Override
  public void execute(Runnable command) {
    delegate.execute(command);
  }
}
