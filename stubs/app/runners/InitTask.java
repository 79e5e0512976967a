// Stand-in for CameraX's GL renderer init lambda, run on the GL thread.
package app.runners;

import androidx.concurrent.futures.k;
import app.dispatch.UseCaseSpec;

public class InitTask implements Runnable {
    public final Object renderer;
    public final UseCaseSpec spec;
    public final k completer;

    public InitTask(Object renderer, UseCaseSpec spec, k completer) {
        this.renderer = renderer;
        this.spec = spec;
        this.completer = completer;
    }

    @Override
    public void run() {
    }
}
