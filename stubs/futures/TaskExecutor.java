// Stand-in for Guava's ListeningExecutorService.
package futures;

import java.util.concurrent.Callable;

public interface TaskExecutor {
    TaskResult submit(Callable<?> task);

    TaskResult submit(Runnable task);
}
