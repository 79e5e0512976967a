// Stand-in for androidx.work's ListenableWorker and its Result kinds.
package androidx.work;

import futures.TaskResult;

public abstract class ListenableWorker {
    public abstract TaskResult startWork();

    public abstract static class Result {
    }

    public static class Success extends Result {
    }
}
