// Stand-in for CameraX's Futures/FutureChain helpers (the same class as futures.TaskFutures, whose statics it serves).
package app.futures;

public final class TaskFutures extends futures.TaskFutures {
    private TaskFutures() {}
}
