// Stand-in for CameraX PreviewView's TextureViewImplementation: its release listener, release
// future and surface request.
package preview;

import androidx.concurrent.futures.n_2;
import app.dispatch.PreviewSurfaceRequest;
import cameracore.SurfaceReleaseListener;

public class TextureViewRenderer {
  public SurfaceReleaseListener releaseListener;
  public n_2 releaseFuture;
  public PreviewSurfaceRequest surfaceRequest;
}
