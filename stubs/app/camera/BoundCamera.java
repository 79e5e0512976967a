// Stand-in for CameraX's LifecycleCamera: a camera bound to a lifecycle.
package app.camera;

public class BoundCamera {
}
