// Stand-in for CallbackToFutureAdapter.Completer under its shrunk name: b = set, c = setException.
package androidx.concurrent.futures;

import java.util.concurrent.CompletableFuture;

public class k {
  public final CompletableFuture<Object> future = new CompletableFuture<>();

  public boolean b(Object value) {
    return future.complete(value);
  }

  public boolean c(Throwable throwable) {
    return future.completeExceptionally(throwable);
  }
}
