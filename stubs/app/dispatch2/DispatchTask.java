// Stand-in for the library's merged runnable: kind 14 is EmojiCompat's BackgroundDefaultLoader
// load, which reports that no emoji font provider is on this device and lets the executor go.
package app.dispatch2;

import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2;
import java.util.concurrent.ThreadPoolExecutor;

public class DispatchTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object arg1;
  public final Object arg2;

  public DispatchTask(int kind, Object target, Object arg1, Object arg2) {
    this.kind = kind;
    this.target = target;
    this.arg1 = arg1;
    this.arg2 = arg2;
  }

  @Override
  public void run() {
    if (kind == 14) {
      ((G5_2) arg1).a(new RuntimeException("EmojiCompat font provider not available on this device."));
      ((ThreadPoolExecutor) arg2).shutdown();
    }
  }
}
