// Stand-in for androidx.work's ListenableWorker.Result.Retry.
package work;

import androidx.work.ListenableWorker;

public class Retry extends ListenableWorker.Result {
}
