// Stand-in for Camera2's capture request processor taking image requests.
package app.camera;

import app.preview.CaptureResultCallback;
import java.util.concurrent.Executor;

public interface CaptureRequestSink {
    void postImageRequests(Executor executor, CaptureResultCallback callback);
}
