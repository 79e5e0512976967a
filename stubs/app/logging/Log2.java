// Stand-in for CameraX's Logger.
package app.logging;

import android.util.Log;

public final class Log2 {
    private Log2() {}

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
