// Stand-in for CameraX's CameraInternal as a control owner: controller() gives the camera control
// whose capture-result observers are kept.
package camera;

import java.util.ArrayList;
import java.util.List;

public class CaptureRequestSink {
  public final Controller control = new Controller();

  public Controller controller() {
    return control;
  }

  // Stand-in for CameraControlInternal.
  public static class Controller {
    public final List<ResultObserver> observers = new ArrayList<>();

    public void unregister(ResultObserver observer) {
      observers.remove(observer);
    }
  }
}
