// Stand-in for CameraX's GLUtils checks: initialized state and GL thread.
package app.glutil;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AtomicHelper {
    private AtomicHelper() {}

    public static void checkFlag(AtomicBoolean flag, boolean expected) {
        if (flag.get() != expected) {
            throw new IllegalStateException(expected ? "OpenGlRenderer is not initialized" : "OpenGlRenderer is already initialized");
        }
    }

    public static void checkThread(Thread thread) {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Method call must be called on the GL thread.");
        }
    }
}
