// Stand-in for Guava's Futures.CallbackListener: hands the future's outcome to the callback.
package futures;

import callbacks.FutureCallbackAdapter;
import java.util.concurrent.ExecutionException;

public class CallbackListener implements Runnable {
    public final int kind;
    public final TaskResult future;
    public final FutureCallbackAdapter callback;

    public CallbackListener(int kind, TaskResult future, FutureCallbackAdapter callback) {
        this.kind = kind;
        this.future = future;
        this.callback = callback;
    }

    @Override
    public void run() {
        Object value;
        try {
            // get() blocks on an unfinished future, whereas Guava's listener calls getDone, which
            // throws instead.
            value = future.get();
        } catch (ExecutionException e) {
            callback.onFailure(e.getCause());
            return;
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(value);
    }
}
