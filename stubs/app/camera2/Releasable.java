// Stand-in for Camera2's ProcessingCaptureSession as its release step uses it.
package app.camera2;

import app.concurrent.TaskResult;

public class Releasable {
    public void close() {
    }

    public TaskResult release() {
        return app.concurrent.EmptyResult.INSTANCE;
    }
}
