// Stand-in for CameraX's Recorder recording.
package app.recording;

public class RecordingSession {
}
