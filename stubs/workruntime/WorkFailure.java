// Stand-in for androidx.work's ListenableWorker.Result.Failure (the same class as work.Failure).
package workruntime;

public class WorkFailure extends work.Failure {
}
