// Stand-in for CameraX's RequestWithCallback as TaskRunnable names it: the same class as
// capturepipeline.PendingPictureRequest, with its capture result, callbacks and complete flag.
package capture;

import capturepipeline.PendingPictureRequest;

public class CaptureState extends PendingPictureRequest {
  public final Completion captureResult = captureCompletion;
  public CaptureCallbacks callbacks;
  public boolean complete;

  public void markComplete() {
    complete = true;
  }
}
