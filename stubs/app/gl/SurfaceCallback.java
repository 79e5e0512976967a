// Stand-in for CameraX's provideSurface result consumer.
package app.gl;

import androidx.concurrent.futures.k;

public class SurfaceCallback {
    public final int kind;
    public final k completer;

    public SurfaceCallback(int kind, k completer) {
        this.kind = kind;
        this.completer = completer;
    }
}
