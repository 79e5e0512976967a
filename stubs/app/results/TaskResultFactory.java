// Stand-in for androidx.work's ListenableWorker.Result.success.
package app.results;

public final class TaskResultFactory {
    private TaskResultFactory() {}

    public static Object defaultResult() {
        return workruntime.WorkResults.success();
    }
}
