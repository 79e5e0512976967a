// Stand-in for CameraX's ProcessCameraProvider as unbindAll uses it.
package app.camera;

import java.util.Set;

public class CameraSessionProvider {
    public CameraRepository repository;
    public Set cameraKeys;
    public int cameraMode;

    public static void setCameraMode(CameraSessionProvider provider, int mode) {
        provider.cameraMode = mode;
    }
}
