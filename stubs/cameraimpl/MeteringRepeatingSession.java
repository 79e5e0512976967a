// Stand-in for CameraX's MeteringRepeatingSession: its session config, capture config and
// the listener told of surface resets.
package cameraimpl;

import cameracore.CaptureSessionConfig;

public class MeteringRepeatingSession {
  public Object sessionConfig;
  public Object captureConfig;
  public Object listener;

  public Object createSessionConfig() {
    return new CaptureSessionConfig();
  }
}
