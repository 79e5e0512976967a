// Stand-in for androidx.work ConstraintTrackingWorker's delegate-future listener.
package media;

import androidx.work.impl.workers.ConstraintTrackingWorker;
import futures.TaskResult;

public class Listener implements Runnable {
    public final int kind;
    public final ConstraintTrackingWorker worker;
    public final TaskResult future;

    public Listener(int kind, ConstraintTrackingWorker worker, TaskResult future) {
        this.kind = kind;
        this.worker = worker;
        this.future = future;
    }

    /**
     * Empty here; androidx.work's listener forwards the delegate's result.
     */
    @Override
    public void run() {
    }
}
