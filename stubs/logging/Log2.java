// Stand-in for CameraX's Logger (the same class as app.logging.Log2).
package logging;

import android.util.Log;

public class Log2 {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
