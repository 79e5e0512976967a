// Stand-in for Guava's ImmediateFuture: kind 0 holds a value, kind 1 a failure.
package app.futures;

import app.concurrent.TaskResult;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class TaskFailure implements TaskResult {
    public final int kind;
    private final Object value;

    public TaskFailure(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        // Guava logs and swallows a RuntimeException thrown by the executor; this stub lets it
        // reach the caller.
        executor.execute(listener);
    }

    @Override
    public Object get() throws ExecutionException {
        if (kind == 1) throw new ExecutionException((Throwable) value);
        return value;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }

    @Override
    public boolean cancel(boolean mayInterrupt) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }
}
