// Stand-in for Notifee's Logger: writes to the Android log.
package app.notifee.core;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String tag, String message) {
        Log.d("NOTIFEE", "(" + tag + "): " + message);
    }

    public static void v(String tag, String message) {
        Log.v("NOTIFEE", "(" + tag + "): " + message);
    }

    public static void w(String tag, String message) {
        Log.w("NOTIFEE", "(" + tag + "): " + message);
    }

    public static void e(String tag, String message) {
        Log.e("NOTIFEE", "(" + tag + "): " + message);
    }

    public static void e(String tag, String message, Exception e) {
        Log.e("NOTIFEE", "(" + tag + "): " + message, e);
    }
}
