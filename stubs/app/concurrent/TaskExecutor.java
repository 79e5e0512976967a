// Stand-in for Guava's ListeningExecutorService (the same type as futures.TaskExecutor).
package app.concurrent;

public interface TaskExecutor extends futures.TaskExecutor {
    @Override
    TaskResult submit(Runnable task);
}
