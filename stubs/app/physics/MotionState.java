// Stand-in for androidx.dynamicanimation's DynamicAnimation.MassState: a value and its velocity.
package app.physics;

public class MotionState {
    public float value;
    public float velocity;

    public MotionState(float value, float velocity) {
        this.value = value;
        this.velocity = velocity;
    }
}
