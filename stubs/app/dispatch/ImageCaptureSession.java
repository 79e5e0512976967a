// Stand-in for CameraX's image capture session, a capture result.
package app.dispatch;

public class ImageCaptureSession extends app.camera.CaptureResult2 {
    public void release() {
    }
}
