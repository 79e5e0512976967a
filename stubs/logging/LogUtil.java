// Stand-in for media3's Log.
package logging;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {}

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
