// Stand-in for CameraX's OpenGlRenderer as its posting lambdas use it.
package app.gl;

import app.runners.InitTask;
import app.scheduling.SupplierTask;

public class GlRenderer {
    public RenderState state = new RenderState();

    public void runOnGlThread(InitTask task, SupplierTask onFailure) {
    }
}
