// Stand-in for androidx.work's WorkerParameters: a is the work id, b the input data, c the background executor.
package androidx.work;

import java.util.UUID;
import java.util.concurrent.Executor;

public class WorkerParameters {
    public final UUID a;
    public final Data b;
    public final Executor c;

    public WorkerParameters(UUID id, Data inputData, Executor executor) {
        a = id;
        b = inputData;
        c = executor;
    }

    public Data getInputData() {
        return b;
    }
}
