// Stand-in for androidx.work's Logger.
package work;

import android.util.Log;

public class WorkLogger {
    private static final WorkLogger INSTANCE = new WorkLogger();

    public int level = Log.INFO;

    public static WorkLogger get() {
        return INSTANCE;
    }

    public void log(String tag, String message) {
        if (level <= Log.DEBUG) Log.d(tag, message);
    }

    /**
     * This ignores level, unlike androidx.work's logger, which checks it.
     */
    public void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
