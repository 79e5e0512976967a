// Stand-in for androidx.work's ListenableWorker.Result.success.
package workruntime;

import androidx.work.ListenableWorker;

public final class WorkResults {
    private WorkResults() {}

    public static ListenableWorker.Result success() {
        return new ListenableWorker.Success();
    }
}
