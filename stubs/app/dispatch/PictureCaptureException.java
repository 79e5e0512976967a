// Stand-in for CameraX's ImageCaptureException.
package app.dispatch;

public class PictureCaptureException extends Exception {
  /**
   * Takes no error code, unlike CameraX's ImageCaptureException, whose constructor takes one
   * first.
   */
  public PictureCaptureException(String message, Throwable cause) {
    super(message, cause);
  }
}
