// Stand-in for CameraX's LifecycleCameraRepository: the bound cameras by key.
package app.camera;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CameraRepository {
    public final Object lock = new Object();
    public final Map camerasByKey = new HashMap();

    public void unbindCameras(Set keys) {
    }

    public void unbind(BoundCamera camera) {
    }
}
