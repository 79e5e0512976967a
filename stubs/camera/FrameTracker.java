// Stand-in for a media3 frame timestamp resolver.
package camera;

public class FrameTracker {
    public Object resolve(Long timestamp) {
        return null;
    }
}
