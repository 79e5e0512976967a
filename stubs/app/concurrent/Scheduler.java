// Stand-in for Guava's listening executor over Notifee's executors. Tasks run at once on the calling thread; the returned future holds the outcome.
package app.concurrent;

import app.futures.TaskFailure;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class Scheduler implements TaskExecutor, Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public TaskResult submit(Callable<?> task) {
        try {
            return new TaskFailure(0, task.call());
        } catch (Exception e) {
            return new TaskFailure(1, e);
        }
    }

    @Override
    public TaskResult submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }
}
