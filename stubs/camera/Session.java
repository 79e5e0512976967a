// Stand-in for CameraX's Camera2CameraControlImpl: the capture-result listeners it holds.
package camera;

import java.util.ArrayList;
import java.util.List;

public class Session {
  public final List<ResultListener> resultListeners = new ArrayList<>();

  public void addResultListener(ResultListener listener) {
    resultListeners.add(listener);
  }

  public void update() {}
}
