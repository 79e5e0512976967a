// Stand-in for Notifee's scheduled-trigger task, run on the main scheduler.
package app.runnable;

import androidx.concurrent.futures.k;
import app.bus.NotificationRecord;
import app.results.TaskCallbackHolder;

/**
 * run is empty in this stub, unlike Notifee's task, which acts on its trigger.
 */
public class RunnableTask implements Runnable {
    public final int kind;
    public final NotificationRecord record;
    public final TaskCallbackHolder holder;
    public final k completer;

    public RunnableTask(int kind, NotificationRecord record, TaskCallbackHolder holder, k completer) {
        this.kind = kind;
        this.record = record;
        this.holder = holder;
        this.completer = completer;
    }

    @Override
    public void run() {
    }
}
