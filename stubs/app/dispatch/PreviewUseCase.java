// Stand-in for CameraX's Preview use case: camera, current config and attached stream spec.
package app.dispatch;

import cameracore.PreviewOptions;
import cameracore.StreamSpecification;

public class PreviewUseCase {
  public Object camera;
  public Object currentConfig;
  public StreamSpecification attachedStreamSpec;

  public Object getCamera() { return camera; }

  public void rebuildSessionConfig(PreviewOptions config, StreamSpecification streamSpec) {}

  public void notifyReset() {}
}
