// Stand-in for CameraX's DeferrableSurface.
package app.camera;

public class DeferrableSurface {
    public boolean closed;

    public void close() {
        closed = true;
    }
}
