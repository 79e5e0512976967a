// Stand-in for androidx.dynamicanimation's SpringForce. The physics is an engine: updateValues leaves the state as it is.
package app.animation;

import app.physics.MotionState;

public class SpringModel {
    public double finalPosition;
    public double velocityThreshold;
    public double valueThreshold;

    public MotionState updateValues(double value, double velocity, long deltaT) {
        return new MotionState((float) value, (float) velocity);
    }
}
