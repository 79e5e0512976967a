// Stand-in for CallbackToFutureAdapter's SafeFuture under its shrunk name: X is the inner future.
package androidx.concurrent.futures;

import java.util.concurrent.Future;

public class n_2 {
  public final Future<Object> X;

  public n_2(Future<Object> future) {
    this.X = future;
  }
}
