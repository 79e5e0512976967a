// Stand-in for CameraX's TextureViewImplementation: its surface request and next-frame completer; preview.PreviewSurfaceProvider is this class.
package app.preview;

import app.dispatch.SurfaceRequestState;
import java.util.concurrent.atomic.AtomicReference;

public class PreviewSurfaceProvider {
    public SurfaceRequestState request;
    public final AtomicReference<Object> frameCompleter = new AtomicReference<>();
}
