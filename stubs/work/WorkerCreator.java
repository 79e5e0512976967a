// Stand-in for androidx.work's WorkerFactory: creates the named worker class.
package work;

import android.content.Context;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public final class WorkerCreator {
    private WorkerCreator() {}

    public static ListenableWorker createWorker(Context context, String className, WorkerParameters parameters) {
        try {
            return Class.forName(className).asSubclass(ListenableWorker.class)
                    .getDeclaredConstructor(Context.class, WorkerParameters.class).newInstance(context, parameters);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Returns null silently; androidx.work logs the failure before returning null.
            return null;
        }
    }
}
