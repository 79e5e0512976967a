// Stand-in for the frame callback lambda that runs the animation frame task.
package app.frames;

import android.view.Choreographer;

public class FrameCallbackTask implements Choreographer.FrameCallback {
    public final int kind;
    public final Object task;

    public FrameCallbackTask(int kind, Object task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        ((Runnable) task).run();
    }
}
