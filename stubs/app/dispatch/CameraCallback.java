// Stand-in for a CameraX effects callback taking the frame spec.
package app.dispatch;

public interface CameraCallback {
    void onUpdate(FrameSpec frameSpec);
}
