// Stand-in for CameraX's CameraControl.OperationCanceledException.
package app.dispatch;

public class CameraException extends Exception {
  public CameraException(String message) {
    super(message);
  }
}
