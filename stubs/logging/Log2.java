// Stand-in for CameraX's Logger (app.logging.Log2 is this class): writes to the log.
package logging;

import android.util.Log;

public class Log2 {
  protected Log2() {}

  public static void log(String tag, String message) {
    Log.d(tag, message);
  }

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void warn(String tag, String message) {
    Log.w(tag, message);
  }

  public static void error(String tag, String message) {
    Log.e(tag, message);
  }
}
