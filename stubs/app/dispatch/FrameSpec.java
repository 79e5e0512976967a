// Stand-in for a CameraX effects frame spec.
package app.dispatch;

public class FrameSpec {
    public boolean yuvFormat;
}
