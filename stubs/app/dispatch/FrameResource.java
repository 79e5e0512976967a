// Stand-in for a CameraX DeferrableSurface subclass.
package app.dispatch;

public class FrameResource extends app.camera.DeferrableSurface {
}
