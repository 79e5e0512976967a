// Stand-in for Guava's ListenableFuture.
package futures;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Unlike Guava's generic ListenableFuture, this future's results are always typed Object.
 */
public interface TaskResult extends Future<Object> {
    void addListener(Runnable listener, Executor executor);
}
