// Stand-in for CameraX's SessionConfig.ErrorListener: told when a session needs a reset.
package cameracore;

public interface SessionCallback {
  void runAction(CaptureSessionConfig sessionConfig);
}
