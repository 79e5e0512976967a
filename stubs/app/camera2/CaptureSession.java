// Stand-in for Camera2's SynchronizedCaptureSession.
package app.camera2;

public class CaptureSession {
}
