// Stand-in for CameraX's SurfaceRequest: config says whether YUV frames are supported.
package app.dispatch;

import android.view.Surface;
import app.gl.SurfaceCallback;
import java.util.concurrent.Executor;

public class SurfaceRequestState {
    public Config config = new Config();

    public void provideSurface(Surface surface, Executor executor, SurfaceCallback callback) {
    }

    public static class Config {
        public boolean yuvSupported;

        public boolean isYuvSupported() {
            return yuvSupported;
        }
    }
}
