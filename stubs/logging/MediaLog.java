// Stand-in for ExoPlayer's Log: writes to the log.
package logging;

import android.util.Log;

public final class MediaLog {
  private MediaLog() {}

  public static void error(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }
}
