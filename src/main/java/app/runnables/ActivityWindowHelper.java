/*
 * Static one-line wrappers around platform calls: creating a named shared-memory region, building
 * a delegate-last class loader, and toggling the lock-screen window flags, which are cleared on
 * the main activity and set on the call activity. The class holds no state, so each helper is just
 * called through the class name.
 */
package app.runnables;

import android.os.SharedMemory;
import android.system.ErrnoException;

import com.renravo.MainActivity;
import com.renravo.call.CallActivity;

import dalvik.system.DelegateLastClassLoader;

public abstract class ActivityWindowHelper {
    public static SharedMemory createSharedMemory(int size) throws ErrnoException {
        return SharedMemory.create("AshmemMemoryChunk", size);
    }

    /**
     * The argument order is swapped relative to the constructor: str is passed as the dex path and
     * classLoader as the parent, and a delegate-last loader searches its own path before the
     * parent.
     */
    public static DelegateLastClassLoader createClassLoader(ClassLoader classLoader, String str) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void disableShowWhenLocked(MainActivity mainActivity) {
        mainActivity.setShowWhenLocked(false);
    }

    public static void disableTurnScreenOn(MainActivity mainActivity) {
        mainActivity.setTurnScreenOn(false);
    }

    public static void enableShowWhenLocked(CallActivity callActivity) {
        callActivity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(CallActivity callActivity) {
        callActivity.setTurnScreenOn(true);
    }

    public static void doNothing() {
    }
}
