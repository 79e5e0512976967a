// Stand-in for CameraX's capture session to release.
package app.dispatch;

public class ImageCaptureSession {
  public void release() {}
}
