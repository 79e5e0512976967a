// Stand-in for CameraX's LifecycleCameraRepository.Key.
package app.camera;

public class CameraKey {
}
