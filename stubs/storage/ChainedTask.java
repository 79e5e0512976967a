// Stand-in for Guava's FluentFuture: then is transformAsync.
package storage;

import androidx.concurrent.futures.k;
import androidx.concurrent.futures.n_2;
import futures.AsyncTransform;
import futures.TaskResult;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class ChainedTask {
    private final TaskResult input;

    public ChainedTask(TaskResult input) {
        this.input = input;
    }

    public TaskResult then(AsyncTransform function, Executor executor) {
        k out = new k();
        input.addListener(() -> {
            try {
                TaskResult next = function.apply(input.get());
                next.addListener(() -> follow(next, out), Runnable::run);
            } catch (Exception e) {
                out.c(e instanceof ExecutionException ? e.getCause() : e);
            }
        }, executor);
        return new n_2(out.future);
    }

    private static void follow(TaskResult from, k to) {
        try {
            to.b(from.get());
        } catch (Exception e) {
            to.c(e instanceof ExecutionException ? e.getCause() : e);
        }
    }
}
