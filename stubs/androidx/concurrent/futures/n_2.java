// Stand-in for CallbackToFutureAdapter's SafeFuture under its shrunk name: X is the inner future.
// It is a listenable future (app.concurrent.TaskResult) over X.
package androidx.concurrent.futures;

import app.concurrent.TaskResult;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class n_2 implements TaskResult {
  public final Future<Object> X;

  public n_2(Future<Object> future) {
    this.X = future;
  }

  @Override
  public void addListener(Runnable listener, Executor executor) {
    ((CompletableFuture<Object>) X).whenComplete((value, failure) -> executor.execute(listener));
  }

  @Override
  public Object get() throws InterruptedException, ExecutionException {
    return X.get();
  }

  @Override
  public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return X.get(timeout, unit);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // Only the inner future is cancelled; androidx's SafeFuture also fires the completer's
    // cancellation listeners when the cancel succeeds.
    return X.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return X.isCancelled();
  }

  @Override
  public boolean isDone() {
    return X.isDone();
  }
}
