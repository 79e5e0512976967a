// Stand-in for CameraX's RequestWithCallback callback owner: the capture it reports on.
package capture;

public class CaptureOwner {
  public CaptureState captureState;
}
