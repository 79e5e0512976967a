// Stand-in for androidx.dynamicanimation's duration-scale helper: holds the registered listener.
package app.scale;

public class DurationScaleHelper {
    public Object listener;
}
