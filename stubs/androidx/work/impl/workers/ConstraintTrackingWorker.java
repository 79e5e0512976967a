// Stand-in for androidx.work's ConstraintTrackingWorker as its start-up lambda uses it: X/m0 its parameters, q its context, n0 its lock, o0 whether constraints became unmet.
package androidx.work.impl.workers;

import android.content.Context;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public class ConstraintTrackingWorker {
    public final Settable future = new Settable();
    public WorkerParameters X;
    public WorkerParameters m0;
    public Context q;
    public ListenableWorker delegate;
    public final Object n0 = new Object();
    public boolean o0;

    /** androidx.work's SettableFuture: value is set once. */
    public static class Settable {
        public volatile Object value;

        public synchronized boolean set(Object result) {
            if (value != null) return false;
            value = result;
            return true;
        }
    }
}
