// Stand-in for CameraX's CameraCaptureResult.
package app.camera;

public class CaptureResult2 {
}
