// Stand-in for CameraX's CameraX: its camera repository and state registry, handler thread
// and executor.
package app.dispatch;

import android.os.HandlerThread;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Holds camera state as plain public fields and does no camera work; StateRegistry.reset only sets
 * a flag.
 */
public class CameraInitializer {
  public final Controller cameraController = new Controller();
  public HandlerThread handlerThread;
  public Executor executor;

  // Stand-in for CameraRepository and CameraStateRegistry.
  public static class Controller {
    public final Store store = new Store();
    public final StateRegistry stateRegistry = new StateRegistry();
  }

  public static class Store {
    public final Object lock = new Object();
    public final Map<String, Object> activeItems = new HashMap<>();
    public final List<Object> pendingItems = new ArrayList<>();
    public final List<Object> listeners = new ArrayList<>();
    public final List<Object> callbacks = new ArrayList<>();
    public int count;
  }

  public static class StateRegistry {
    public boolean reset;

    public void reset() {
      reset = true;
    }
  }
}
