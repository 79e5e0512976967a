// Stand-in for CameraX's DeferrableSurface.SurfaceClosedException.
package app.camera;

public class SurfaceClosedException extends Exception {
    public final DeferrableSurface surface;

    public SurfaceClosedException(String message, DeferrableSurface surface) {
        super(message);
        this.surface = surface;
    }
}
