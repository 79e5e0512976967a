// Stand-in for media3's R8-outlined log helper: logs the message followed by the value.
package m1;

import android.util.Log;

public final class j {
  private j() {}

  public static void j(int value, String message, String tag) {
    Log.w(tag, message + value);
  }
}
