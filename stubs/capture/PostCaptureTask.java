// Stand-in for Camera2's post-capture task: its pipeline's capture control.
package capture;

public class PostCaptureTask {
    public Pipeline pipeline = new Pipeline();

    public static class Pipeline {
        public CaptureControl captureControl = new CaptureControl();
    }

    public static class CaptureControl {
        public void finishCapture() {
        }
    }
}
