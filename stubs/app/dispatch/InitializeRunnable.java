// Stand-in for CameraX's initInternal lambda, run on the initializer's executor.
package app.dispatch;

import android.content.Context;
import androidx.concurrent.futures.k;
import java.util.concurrent.Executor;

public class InitializeRunnable implements Runnable {
    public final CameraInitializer initializer;
    public final Context context;
    public final Executor executor;
    public final int attempts;
    public final k completer;
    public final long startMs;

    public InitializeRunnable(CameraInitializer initializer, Context context, Executor executor, int attempts, k completer, long startMs) {
        this.initializer = initializer;
        this.context = context;
        this.executor = executor;
        this.attempts = attempts;
        this.completer = completer;
        this.startMs = startMs;
    }

    /**
     * Empty in this stub, so completer never completes; CameraX initializes, then completes or
     * fails it.
     */
    @Override
    public void run() {
    }
}
