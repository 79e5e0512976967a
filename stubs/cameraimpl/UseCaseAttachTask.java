// Stand-in for Camera2CameraImpl's use-case attach lambda; the camera device is not modelled.
package cameraimpl;

import cameracore.CaptureSessionConfig;
import cameracore.StreamSharingMode;
import java.util.List;

public class UseCaseAttachTask implements Runnable {
  public final CameraController camera;
  public final String useCaseId;

  public UseCaseAttachTask(CameraController camera, String useCaseId, CaptureSessionConfig sessionConfig,
      MeteringRepeatingConfig config, Object streamSpec, List<StreamSharingMode> captureTypes, int flags) {
    this.camera = camera;
    this.useCaseId = useCaseId;
  }

  @Override
  public void run() {}
}
