// Stand-in for CameraX's DeferrableSurface (the same class as camera.DeferrableSurface).
package app.camera;

public class DeferrableSurface extends camera.DeferrableSurface {
}
