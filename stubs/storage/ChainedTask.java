// Stand-in for Guava's FluentFuture: then is transformAsync.
package storage;

import androidx.concurrent.futures.ResolvableFuture;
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
        ResolvableFuture out = new ResolvableFuture();
        input.addListener(() -> {
            try {
                TaskResult next = function.apply(input.get());
                next.addListener(() -> follow(next, out), Runnable::run);
            } catch (Exception e) {
                out.setException(e instanceof ExecutionException ? e.getCause() : e);
            }
        }, executor);
        return out;
    }

    private static void follow(TaskResult from, ResolvableFuture to) {
        try {
            to.set(from.get());
        } catch (Exception e) {
            to.setException(e instanceof ExecutionException ? e.getCause() : e);
        }
    }
}
