// Stand-in for CameraX's CameraX initializer: the executor it initializes on.
package app.dispatch;

import java.util.concurrent.Executor;

public class CameraInitializer {
    public Executor executor;
}
