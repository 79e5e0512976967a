// Stand-in for CameraX's ExposureControl: session, active flag, the pending value and the
// running completer and listener; clearRunning cancels a running request.
package exposure;

import androidx.concurrent.futures.k;
import camera.ResultListener;
import java.util.concurrent.CancellationException;

public class ExposureState {
  public Object session;
  public boolean active;
  public Object lockHolder;
  public k completer;
  public ResultListener listener;

  public void clearRunning() {
    if (completer != null) {
      completer.c(new CancellationException("Cancelled by another setExposureCompensationIndex()"));
      completer = null;
    }
    listener = null;
  }
}
