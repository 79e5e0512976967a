// Stand-in for androidx.dynamicanimation's SpringAnimation: state the frame loop reads and writes.
package app.animation;

import java.util.ArrayList;

public class SpringAnimator {
    private static final ThreadLocal<AnimationScheduler> SCHEDULER = ThreadLocal.withInitial(AnimationScheduler::new);

    public long lastFrameTime;
    public float value;
    public float velocity;
    public boolean endRequested;
    public float pendingFinalPosition = Float.MAX_VALUE;
    public SpringModel spring = new SpringModel();
    public float minValue = -Float.MAX_VALUE;
    public float maxValue = Float.MAX_VALUE;
    public final ArrayList endListeners = new ArrayList();
    public boolean running;
    public boolean startValueIsSet;

    /** The scheduler of the calling thread. */
    public static AnimationScheduler getScheduler() {
        return SCHEDULER.get();
    }

    /** Applies the value to the animated property; here the property is the value itself. */
    public void setPropertyValue(float value) {
    }
}
