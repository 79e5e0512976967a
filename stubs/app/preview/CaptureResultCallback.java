// Stand-in for Camera2's capture-result waiter.
package app.preview;

import androidx.concurrent.futures.k;
import app.dispatch.CaptureSessionConfig;

public class CaptureResultCallback {
    public final k completer;
    public final CaptureSessionConfig config;

    public CaptureResultCallback(k completer, CaptureSessionConfig config) {
        this.completer = completer;
        this.config = config;
    }
}
