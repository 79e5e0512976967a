// Stand-in for CameraX's effects snapshot resolver: a picture request to the GL renderer.
package app.gl;

import androidx.concurrent.futures.k;
import androidx.concurrent.futures.l_2;

public class RenderParams implements l_2 {
    public final GlRenderer renderer;
    public final int quality;
    public final int rotation;

    public RenderParams(GlRenderer renderer, int quality, int rotation) {
        this.renderer = renderer;
        this.quality = quality;
        this.rotation = rotation;
    }

    @Override
    public Object r(k completer) {
        return "DefaultSurfaceProcessor#snapshot";
    }
}
