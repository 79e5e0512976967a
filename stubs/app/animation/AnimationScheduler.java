// Stand-in for androidx.dynamicanimation's AnimationHandler: the frame loop that steps the running springs.
package app.animation;

import app.collection.ObjectMap;
import app.scale.DurationScaleHelper;
import app.support.FrameCallbackScheduler;
import java.util.ArrayList;

public class AnimationScheduler {
    public FrameHandler frameHandler = new FrameHandler();
    public final ArrayList animations = new ArrayList();
    public final ObjectMap delayedStartTimes = new ObjectMap();
    public boolean listDirty;
    public float durationScale = 1.0f;
    public DurationScaleHelper scaleHelper;
    public FrameCallbackScheduler frameScheduler;
    public app.runnables.DispatchTask frameTask;

    /** The frame callback's holder; owner is the scheduler it steps. */
    public static class FrameHandler {
        public Object owner;
    }
}
