// Stand-in for androidx.dynamicanimation's Choreographer-based frame callback scheduler.
package app.support;

public class FrameCallbackScheduler {
    public Object choreographer;
}
