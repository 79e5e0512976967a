// Stand-in for CameraX Recorder's posted setupVideo retry.
package app.support;

public class VideoSetupRetryTask {
    public Object retry;
}
