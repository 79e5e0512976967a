// Stand-in for CameraX's ImageCaptureException as TaskRunnable names it: the same class as
// PictureCaptureException.
package app.dispatch;

public class ImageCaptureError extends PictureCaptureException {
  public ImageCaptureError(String message, Throwable cause) {
    super(message, cause);
  }
}
