// Stand-in for CameraX's effects DualSurfaceProcessor as its posting lambdas use it.
package app.effects;

import app.runners.InitTask;
import app.scheduling.SupplierTask;

public class GlRendererHolder {
    public void runOnGlThread(InitTask task, SupplierTask onFailure) {
    }
}
