// Stand-in for CameraX's Futures.makeTimeoutFuture resolver: the input's outcome, or a TimeoutException after the given time.
package app.futures;

import androidx.concurrent.futures.k;
import androidx.concurrent.futures.l_2;
import androidx.concurrent.futures.n_2;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeoutTask implements l_2 {
    public final n_2 input;
    public final ScheduledExecutorService scheduler;
    public final long timeoutMillis;
    public final int kind;

    public TimeoutTask(n_2 input, ScheduledExecutorService scheduler, long timeoutMillis, int kind) {
        this.input = input;
        this.scheduler = scheduler;
        this.timeoutMillis = timeoutMillis;
        this.kind = kind;
    }

    @Override
    public Object r(k completer) {
        input.addListener(() -> {
            try {
                completer.b(input.get());
            } catch (ExecutionException e) {
                completer.c(e.getCause());
            } catch (Exception e) {
                completer.c(e);
            }
        }, Runnable::run);
        // This timeout is never cancelled when the input finishes, unlike CameraX's helper, which
        // cancels it then.
        scheduler.schedule(() -> completer.c(new TimeoutException("Future[" + input + "] is not done within " + timeoutMillis + " ms.")),
                timeoutMillis, TimeUnit.MILLISECONDS);
        return "TimeoutFuture[" + input + "]";
    }
}
