// Stand-in for a CameraX pipeline step for an uncached camera.
package app.provider;

import app.ids.CameraId;
import app.pipeline.PipelineStep;

public class PassthroughState extends PipelineStep {
    public final CameraId cameraId;

    public PassthroughState(CameraId cameraId) {
        this.cameraId = cameraId;
    }
}
