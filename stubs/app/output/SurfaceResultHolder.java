// Stand-in for a CameraX capture result holder.
package app.output;

public class SurfaceResultHolder extends app.camera.CaptureResult2 {
}
