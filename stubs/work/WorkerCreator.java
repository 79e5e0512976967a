// Stand-in for androidx.work's WorkerFactory; no worker classes are known here.
package work;

import android.content.Context;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public final class WorkerCreator {
    private WorkerCreator() {}

    public static ListenableWorker createWorker(Context context, String className, WorkerParameters parameters) {
        return null;
    }
}
