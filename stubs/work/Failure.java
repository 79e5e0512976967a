// Stand-in for androidx.work's ListenableWorker.Result.Failure.
package work;

import androidx.work.ListenableWorker;

public class Failure extends ListenableWorker.Result {
}
