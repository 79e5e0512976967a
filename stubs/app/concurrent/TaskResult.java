// Stand-in for Guava's ListenableFuture (the same type as futures.TaskResult).
package app.concurrent;

public interface TaskResult extends futures.TaskResult {
}
