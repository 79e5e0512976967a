// Stand-in for CameraX's capture-result listener.
package app.camera;

public interface ResultListener {
    void forwardResult(CaptureResult2 result);
}
