// Stand-in for Camera2's AePreCaptureTask: its session's exposure control and capture state.
package capture;

public class AePreCaptureTask {
    public Session session = new Session();
    public State state = new State();

    public static class Session {
        public ExposureControl exposureControl = new ExposureControl();
    }

    public static class ExposureControl {
        public void triggerPreCapture(Object completer) {
        }
    }

    public static class State {
        public boolean preCaptureStarted;
    }
}
