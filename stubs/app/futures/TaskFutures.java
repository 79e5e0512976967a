// Stand-in for CameraX's Futures/FutureChain helpers.
package app.futures;

import app.concurrent.TaskResult;

public final class TaskFutures {
    private TaskFutures() {}

    public static TaskResult wrap(TaskResult future) {
        return future;
    }

    public static TaskFailure immediate(Object value) {
        return new TaskFailure(0, value);
    }
}
