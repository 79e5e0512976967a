// Stand-in for a CameraX control action taking a completer.
package camera;

import androidx.concurrent.futures.k;

public interface CameraAction {
  void perform(int value, k completer);
}
