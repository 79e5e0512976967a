// Stand-in for ExoPlayer's UnknownSubtitlesExtractor: the extractor for a subtitle format the registry does not know.
package app.provider;

import app.ids.CameraId;
import app.pipeline.PipelineStep;

public class PassthroughState extends PipelineStep {
    public final CameraId cameraId;

    public PassthroughState(CameraId cameraId) {
        this.cameraId = cameraId;
    }
}
