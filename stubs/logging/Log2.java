// Stand-in for CameraX's Logger (the same class as app.logging.Log2): writes to the log.
package logging;

import android.util.Log;

public final class Log2 {
  private Log2() {}

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void error(String tag, String message) {
    Log.e(tag, message);
  }
}
