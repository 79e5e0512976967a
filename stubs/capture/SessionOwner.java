// Stand-in for CameraX's TakePictureManager as TaskRunnable names it: the same class as
// capturepipeline.PictureRequestQueue, with its incomplete requests.
package capture;

import capturepipeline.PictureRequestQueue;
import java.util.ArrayList;
import java.util.List;

public class SessionOwner extends PictureRequestQueue {
  public final List<CaptureState> pendingCaptures = new ArrayList<>();
}
