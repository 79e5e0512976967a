// Stand-in for a CameraX Camera2 posted lambda: kind 12 starts the screen flash (none to wait for),
// kind 13 starts focus and metering (no camera is active).
package app.callbacks;

import androidx.concurrent.futures.k;
import app.dispatch.CameraException;

public class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public CallbackRunnable(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        if (kind == 12) {
            ((k) third).b(null);
        } else {
            ((k) second).c(new CameraException("Camera is not active."));
        }
    }
}
