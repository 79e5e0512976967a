// Stand-in for CameraX's Recorder as the stop and retry tasks use it.
package app.video;

import app.concurrent.EmptyResult;
import app.concurrent.TaskResult;
import app.recording.RecordingSession;
import java.util.concurrent.Executor;

public class VideoRecorder {
    public Executor executor;

    public static void deactivateSurface(RecordingSession session) {
    }

    /** The plain video source is ready at once. */
    public TaskResult prepareVideoSource() {
        return EmptyResult.INSTANCE;
    }
}
