// Stand-in for CameraX Recorder's setupVideo retry state.
package app.video;

import app.capture.CaptureTimebase;
import app.dispatch.SurfaceRequestState;

public class VideoSetupRetry {
    public boolean cancelled;
    public int retryCount;
    public SurfaceRequestState surfaceRequest;
    public CaptureTimebase timebase;
    public VideoRecorder recorder;
}
