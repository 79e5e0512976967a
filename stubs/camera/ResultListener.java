// Stand-in for CameraX ExposureControl's capture-result listener for one exposure index.
package camera;

import androidx.concurrent.futures.k;

public class ResultListener {
  public final int index;
  public final k completer;

  public ResultListener(int index, k completer) {
    this.index = index;
    this.completer = completer;
  }

  public void onResult(Object result) {}
}
